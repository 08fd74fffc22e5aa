/*
 * Stand-in for the Android side of the flutter_callkit_incoming plugin, which needs a Flutter
 * engine that no reachable registry serves. Written from IncomingCallNotifier's calls only: the
 * members it calls, each doing its small job here.
 */
package com.hiennv.flutter_callkit_incoming

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface CallkitEventCallback {
    enum class CallEvent { ACCEPT, DECLINE, END }

    fun onCallEvent(event: CallEvent, callData: Bundle)
}

class FlutterCallkitIncomingPlugin(val callkitNotificationManager: CallkitNotificationManager?) {

    companion object {
        private val eventCallbacks = mutableListOf<CallkitEventCallback>()

        /** The plugin that a Flutter engine attached; no engine attaches one here. */
        @Volatile private var instance: FlutterCallkitIncomingPlugin? = null

        fun getInstance(): FlutterCallkitIncomingPlugin? = instance

        fun registerEventCallback(callback: CallkitEventCallback) {
            eventCallbacks.add(callback)
        }

        /** Fires the registered callbacks, as the plugin does when its own call screen is used. */
        fun sendEvent(event: CallkitEventCallback.CallEvent, callData: Bundle) {
            eventCallbacks.toList().forEach { it.onCallEvent(event, callData) }
        }
    }
}

class CallkitNotificationManager(private val context: Context) {

    /** Cancels the plugin's incoming notification, posted under the call id's hashCode. */
    fun clearIncomingNotification(data: Bundle, isAccepted: Boolean) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(data.getString("id").hashCode())
    }
}

object CallkitIncomingActivity {
    const val ACTION_ENDED = "com.hiennv.flutter_callkit_incoming.ACTION_ENDED"

    /** The broadcast that tells the plugin's own call screen that the call ended. */
    fun getIntentEnded(context: Context, isAccepted: Boolean): Intent =
        Intent(ACTION_ENDED).setPackage(context.packageName).putExtra("isAccepted", isAccepted)
}

/** The plugin's own ringtone player. Nothing plays through it here, so stop has nothing to end. */
class CallkitSoundPlayerManager {
    fun stop() {}
}

class Data(private val args: Map<String, Any?>) {
    fun toBundle(): Bundle = Bundle().apply { args.forEach { (k, v) -> putString(k, v?.toString()) } }
}

private const val ACTIVE_CALLS = "ACTIVE_CALLS"

/** Drops the call from the calls that the plugin keeps. */
fun removeCall(context: Context, data: Data) {
    val prefs = context.getSharedPreferences("flutter_callkit_incoming", Context.MODE_PRIVATE)
    val id = data.toBundle().getString("id")
    val calls = HashSet(prefs.getStringSet(ACTIVE_CALLS, emptySet()) ?: emptySet())
    if (calls.remove(id)) prefs.edit().putStringSet(ACTIVE_CALLS, calls).apply()
}
