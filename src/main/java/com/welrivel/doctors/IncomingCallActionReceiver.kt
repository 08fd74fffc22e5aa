/*
 * Turns the notification's Accept and Decline broadcast actions into
 * IncomingCallNotifier.acceptFromIntent or declineFromIntent. The whole intent is handed on so the
 * notifier can read the call's extras from it. Any other action is only logged.
 */
package com.welrivel.doctors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Receives the incoming-call notification's Accept and Decline actions. */
class IncomingCallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "action=${intent.action}")
        when (intent.action) {
            "com.welrivel.doctors.ACTION_INCOMING_CALL_ACCEPT" ->
                IncomingCallNotifier.acceptFromIntent(context, intent)
            "com.welrivel.doctors.ACTION_INCOMING_CALL_DECLINE" ->
                IncomingCallNotifier.declineFromIntent(context, intent)
        }
    }

    private companion object {
        const val TAG = "IncomingCallAction"
    }
}
