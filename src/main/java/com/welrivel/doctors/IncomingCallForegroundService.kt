package com.welrivel.doctors

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Foreground service started by IncomingCallNotifier.onInviteReceived; it rings the call from
 * the invite's String extras.
 */
class IncomingCallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val callData = HashMap<String, Any?>()
        extras?.keySet()?.forEach { callData[it] = extras.getString(it) }
        val notification = IncomingCallNotifier.ringIncomingCall(this, callData)
        if (notification != null) {
            startForeground(IncomingCallNotifier.NOTIFICATION_ID, notification)
            IncomingCallNotifier.requestTelecomCall(this)
        } else {
            // A service started with startForegroundService must enter the foreground even when
            // nothing rings (blank or already ended id).
            Log.i(TAG, "Nothing to ring — stopping")
            startForeground(
                IncomingCallNotifier.NOTIFICATION_ID,
                IncomingCallNotifier.buildForegroundNotification(this),
            )
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private companion object {
        const val TAG = "IncomingCallFgService"
    }
}
