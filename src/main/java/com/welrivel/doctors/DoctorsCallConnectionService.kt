/*
 * Puts a ringing call in front of Android Telecom as a self-managed call, so headsets, cars and
 * watches can answer or reject it. addIncomingCall registers the "doctors_calls" account for this
 * service and asks Telecom for a new incoming call. It passes the sender handle as a SIP address
 * and the display name in the extras. Telecom then calls onCreateIncomingConnection, which builds
 * a ringing Connection whose answer and reject go to IncomingCallNotifier and stores it in
 * activeConnection. endActiveCall later disconnects and destroys that same connection.
 */
package com.welrivel.doctors

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Self-managed Telecom ConnectionService, so the system (headset, car, watch) sees the ringing
 * call; its answer and reject go to IncomingCallNotifier.
 */
class DoctorsCallConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        // The application context is captured because onAnswer and onReject run after this method
        // returns, and the service context is not needed for them.
        val ctx = applicationContext
        val connection = object : Connection() {
            override fun onAnswer() {
                Log.i(TAG, "Telecom answer")
                IncomingCallNotifier.onAcceptTapped(ctx)
            }

            override fun onReject() {
                Log.i(TAG, "Telecom reject")
                IncomingCallNotifier.onDeclineTapped(ctx)
            }
        }
        // A self-managed connection is left to the app's own notification and screen, so Telecom
        // draws no call UI of its own.
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connection.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        // The name comes from the "doctors_caller_name" extra that addIncomingCall put in; the
        // tests expect it to be the shown title, e.g. "Dr. Ahmed".
        connection.setCallerDisplayName(
            request.extras?.getString("doctors_caller_name"),
            TelecomManager.PRESENTATION_ALLOWED,
        )
        connection.setRinging()
        // Only the newest connection is kept, so endActiveCall can reach the last one created.
        activeConnection = connection
        return connection
    }

    companion object {
        private const val TAG = "DoctorsCallConnection"
        private const val ACCOUNT_ID = "doctors_calls"

        @Volatile private var activeConnection: Connection? = null

        fun addIncomingCall(context: Context, callJson: String, handle: String, callerName: String) {
            val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val account = PhoneAccountHandle(
                ComponentName(context, DoctorsCallConnectionService::class.java),
                ACCOUNT_ID,
            )
            // The account is registered on every call before addNewIncomingCall, so the handle is
            // known to Telecom when the call is added.
            telecom.registerPhoneAccount(
                PhoneAccount.builder(account, "Doctors")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build(),
            )
            val extras = Bundle().apply {
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts(PhoneAccount.SCHEME_SIP, handle, null),
                )
                putString("doctors_call_json", callJson)
                putString("doctors_caller_name", callerName)
            }
            telecom.addNewIncomingCall(account, extras)
        }

        fun endActiveCall() {
            val connection = activeConnection ?: return
            // The field is cleared before disconnecting, so a second endActiveCall returns at once
            // instead of destroying the connection twice.
            activeConnection = null
            connection.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            connection.destroy()
        }
    }
}
