/*
 * Shows the full-screen incoming-call screen and routes its Accept and Decline buttons to
 * IncomingCallNotifier. start packs the call's extras into an Intent. onCreate and onNewIntent
 * read them back through showCall, which picks English or Arabic button labels from
 * "doctors_is_ar". Every live screen is kept in openScreens from onCreate until onDestroy, so
 * closeAllVariants can finish all of them at once.
 */
package com.welrivel.doctors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView

/** Incoming-call screen: caller name, call type, Decline and Accept. */
class DoctorsIncomingCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctors_incoming_call)
        // Registered here and removed in onDestroy, so openScreens holds only screens that are
        // still alive.
        openScreens.add(this)
        findViewById<Button>(R.id.decline_button).setOnClickListener {
            // The lambda reads intent when the button is clicked, so after onNewIntent swaps the
            // intent the buttons act on the newest call.
            IncomingCallNotifier.declineFromIntent(this, intent)
        }
        findViewById<Button>(R.id.accept_button).setOnClickListener {
            IncomingCallNotifier.acceptFromIntent(this, intent)
        }
        showCall()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A repeated start or a newer ring reuses this screen instead of stacking another.
        setIntent(intent)
        showCall()
    }

    override fun onDestroy() {
        openScreens.remove(this)
        super.onDestroy()
    }

    private fun showCall() {
        // If the extra is missing the flag defaults to false, giving English labels. A missing
        // name or type extra leaves its TextView empty.
        val isAr = intent.getBooleanExtra("doctors_is_ar", false)
        findViewById<TextView>(R.id.caller_name).text = intent.getStringExtra("doctors_caller_name")
        findViewById<TextView>(R.id.call_type).text = intent.getStringExtra("doctors_call_type")
        findViewById<Button>(R.id.decline_button).text = if (isAr) "رفض" else "Decline"
        findViewById<Button>(R.id.accept_button).text = if (isAr) "قبول" else "Accept"
    }

    companion object {
        private const val TAG = "DoctorsIncomingCall"

        private val openScreens = mutableListOf<DoctorsIncomingCallActivity>()

        fun start(
            context: Context,
            callJson: String,
            callerName: String,
            callType: String,
            photo: String,
            isAr: Boolean,
            callLogId: String,
        ) {
            val intent = Intent(context, DoctorsIncomingCallActivity::class.java).apply {
                // Starting an activity from a context that may not be an Activity, such as the
                // application, needs FLAG_ACTIVITY_NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("doctors_call_json", callJson)
                putExtra("doctors_caller_name", callerName)
                putExtra("doctors_call_type", callType)
                putExtra("doctors_is_ar", isAr)
                putExtra("doctors_call_log_id", callLogId)
            }
            context.startActivity(intent)
        }

        fun closeAllVariants() {
            Log.d(TAG, "closing ${openScreens.size} screen(s)")
            // The loop runs over a copy, so screens removed from openScreens while finishing
            // cannot disturb the iteration.
            openScreens.toList().forEach { it.finish() }
        }
    }
}
