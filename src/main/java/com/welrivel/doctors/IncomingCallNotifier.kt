/*
 * Shows a native incoming-call alert while the app is in the background, and hands the user's
 * answer back to the Flutter side. An invite either starts IncomingCallForegroundService or, if
 * that start throws, rings directly through ringIncomingCall. Ringing builds an enriched JSON
 * payload, stores it in shared volatile fields (activeCallId, activeCallJson, pendingReveal),
 * plays a looping ringtone, arms a 90 s timeout and posts a full-screen notification. Every exit
 * path (accept, decline, remote end, plugin event, timeout) goes through the synchronized
 * dismissCall, which clears that state and bumps a generation counter that cancels pending
 * activity launches. Ended call IDs are persisted so that late duplicate invites are dropped.
 */
package com.welrivel.doctors

import androidx.core.app.NotificationCompat
import lifecycle.AppForegroundState
import com.google.gson.Gson
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.CallkitIncomingActivity
import com.hiennv.flutter_callkit_incoming.CallkitSoundPlayerManager
import com.hiennv.flutter_callkit_incoming.Data
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.hiennv.flutter_callkit_incoming.removeCall

/**
 * Rings via full-screen notification + ringtone and opens a custom incoming-call activity;
 * after accept, the call is forwarded to the Flutter app.
 */
object IncomingCallNotifier {

    private const val TAG = "IncomingCallNotifier"
    /**
     * The same ID is used for the call notification and for the full-screen PendingIntent request
     * code; the decline and accept PendingIntents use 91002 and 91003, so the three never
     * overwrite each other.
     */
    internal const val NOTIFICATION_ID = 91001
    /**
     * Used both for the local timeoutRunnable and for setTimeoutAfter on the notification, so the
     * notification and the ringtone expire together.
     */
    private const val AUTO_END_TIMEOUT_MS = 90_000L
    private const val CALL_PREFS_NAME = "CALL_PREFS"
    /**
     * String set in CALL_PREFS holding the most recent ended call IDs; rememberEndedCallId caps it
     * at 30 entries.
     */
    private const val ENDED_CALL_IDS_KEY = "ENDED_CALL_IDS"

    /**
     * Application context captured by initialize; timeoutRunnable, stopRinging and the callkit
     * callback do nothing while it is still null.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile private var ringtone: Ringtone? = null
    @Volatile private var soundPlayer: CallkitSoundPlayerManager? = null
    /**
     * Audio mode saved by startRingtone before it switches to MODE_RINGTONE; stopRinging restores
     * it and then clears it, so the restore happens at most once per ring.
     */
    @Volatile private var previousAudioMode: Int? = null
    /**
     * ID of the call that is ringing right now, or null. onInviteReceived uses it to drop
     * duplicates, and onCallEnded uses it to ignore end signals meant for other calls.
     */
    @Volatile private var activeCallId: String? = null
    @Volatile private var activeCallJson: String? = null
    /**
     * Data needed to open the incoming-call screen later, from requestTelecomCall or
     * startActivityFromPending; dismissCall sets it back to null.
     */
    @Volatile private var pendingReveal: PendingReveal? = null
    /** Increment on dismiss so stale start retries cannot reopen the UI. */
    @Volatile private var generation = 0

    /**
     * Main-looper handler for the ring timeout and the delayed activity-start retries; dismissCall
     * removes only the timeout, and the retries stop themselves through the generation check.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Stops ringing after 90s if no one answers. */
    private val timeoutRunnable = Runnable {
        Log.i(TAG, "Local ring timeout — dismissing")
        appContext?.let { dismissCall(it, declined = true) }
    }

    /**
     * Snapshot taken by ringIncomingCall of the values that scheduleStartActivity and the Telecom
     * request need, so that they can run later without the original map.
     */
    internal data class PendingReveal(
        val callJson: String,
        val callerName: String,
        val callType: String,
        val photo: String,
        val isAr: Boolean,
        val callLogId: String,
        val sender: String,
    )

    /**
     * Set once so that AppForegroundState is registered as lifecycle callbacks only once per
     * process, even though initialize runs on every invite.
     */
    @Volatile
    private var contextSet = false
    @Volatile
    private var callbackRegistered = false

    /**
     * Safe to call repeatedly. appContext is refreshed on every call, while the lifecycle and
     * plugin registrations happen once. If the plugin registration throws, callbackRegistered is
     * reset to false so the next call tries again. A context whose application is not an
     * Application returns at once.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext as? Application ?: return
        appContext = app
        if (!contextSet) {
            contextSet = true
            app.registerActivityLifecycleCallbacks(AppForegroundState)
        }
        if (!callbackRegistered) {
            callbackRegistered = true
            try {
                FlutterCallkitIncomingPlugin.registerEventCallback(callEventCallback)
            } catch (e: Exception) {
                Log.w(TAG, "registerEventCallback: ${e.message}")
                callbackRegistered = false
            }
        }
    }

    /**
     * Entry point for an incoming invite map whose values are expected to be strings.
     */
    fun onInviteReceived(context: Context, callData: Map<String, Any?>) {
        val ctx = context.applicationContext
        initialize(ctx)
        // While the app is in the foreground the Flutter UI handles the call itself, so no native
        // ringing is started.
        if (AppForegroundState.isInForeground()) {
            Log.i(TAG, "App is open — Flutter shows the in-app incoming call")
            return
        }
        // The call ID is taken from the first present key in this order: call_log_id, callLogId,
        // callId. The same lookup is repeated in ringIncomingCall and onCallEnded.
        val callLogId = (callData["call_log_id"] as String?)
            ?: (callData["callLogId"] as String?)
            ?: (callData["callId"] as String?)
        if (callLogId.isNullOrBlank()) {
            Log.w(TAG, "Missing call_log_id — cannot show incoming UI")
            return
        }
        if (isCallEnded(ctx, callLogId)) {
            Log.i(TAG, "Invite ignored; call already ended id=$callLogId")
            return
        }
        // A second invite for the ID that is already ringing is ignored. A different ID falls
        // through and replaces the current ring inside ringIncomingCall.
        if (activeCallId == callLogId) {
            Log.i(TAG, "Already ringing id=$callLogId")
            return
        }

        // Every value is put as a String extra, so the service receives the invite map as string
        // extras under the same keys.
        val intent = Intent(ctx, IncomingCallForegroundService::class.java).apply {
            action = "com.welrivel.doctors.ACTION_INCOMING_CALL_START"
            callData.forEach { (k, v) -> putExtra(k, v as String?) }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
            Log.i(TAG, "Incoming-call foreground service started id=$callLogId")
        } catch (e: Exception) {
            // Fallback when the service cannot be started: ring from here, post the notification
            // ourselves, then ask Telecom and open the in-app screen.
            Log.e(TAG, "Foreground service start failed — ringing directly", e)
            ringIncomingCall(ctx, callData)?.let { notification ->
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIFICATION_ID, notification)
                requestTelecomCall(ctx)
            }
        }
    }

    /** Starts ringing: incoming-call notification plus ringtone. */
    fun ringIncomingCall(context: Context, callData: Map<String, Any?>): Notification? {
        // Repeats the ID and ended-call checks because the foreground service may call this
        // directly. A null return means that nothing was rung.
        val ctx = context.applicationContext
        initialize(ctx)
        val callLogId = (callData["call_log_id"] as String?)
            ?: (callData["callLogId"] as String?)
            ?: (callData["callId"] as String?)
        if (callLogId.isNullOrBlank()) return null
        if (isCallEnded(ctx, callLogId)) return null

        val sender = callData["sender"] as String? ?: ""
        val receiver = callData["receiver"] as String? ?: ""
        // Missing fields become empty strings so that the payload always carries these keys.
        val peerId = (callData["peer_id"] as String?)
            ?: (callData["peerId"] as String?)
            ?: ""
        val photo = callData["photo"] as String? ?: ""
        val isAr = isArabicLocale(ctx)

        // Example with no localized names: sender "user42" and no sender_display_name gives
        // "user42", which becomes "Dr. user42" in English when the sender counts as a doctor.
        val displayName = resolveDisplayName(callData, sender, isAr)
        val senderIsDoctor = isSenderDoctor(ctx, callData)
        val doctorDisplayName = formatCallerName(displayName, senderIsDoctor, isAr)
        val callType = if (isAr) "مكالمة فيديو" else "Video call"

        // Copies the invite and normalizes keys to the snake_case names, adding the resolved name
        // and doctor flag for the Flutter side. The copy starts with start_video_enabled set to
        // false.
        val enrichedMap = HashMap(callData)
        enrichedMap["call_log_id"] = callLogId
        enrichedMap["sender"] = sender
        enrichedMap["receiver"] = receiver
        enrichedMap["peer_id"] = peerId
        enrichedMap["sender_display_name"] = displayName
        enrichedMap["sender_is_doctor"] = senderIsDoctor
        enrichedMap["sender_name_ar"] = callData["sender_name_ar"] as String? ?: ""
        enrichedMap["sender_name_en"] = callData["sender_name_en"] as String? ?: ""
        enrichedMap["photo"] = photo
        enrichedMap["start_video_enabled"] = false
        // Stamp when this payload was saved.
        enrichedMap["saved_at"] = System.currentTimeMillis().toString()
        // This JSON string is what travels through the notification intents, the activity and the
        // accept/decline forwarding.
        val callJson = Gson().toJson(enrichedMap)

        // Replace any previous ring, including its notification.
        dismissCall(ctx, stopService = false)

        wakeScreen(ctx)
        // Set only after the dismissCall above, because dismissCall clears both fields.
        activeCallId = callLogId
        activeCallJson = callJson

        pendingReveal = PendingReveal(
            callJson = callJson,
            callerName = doctorDisplayName,
            callType = callType,
            photo = photo,
            isAr = isAr,
            callLogId = callLogId,
            sender = sender,
        )
        startRingtone(ctx)
        // Removing before posting restarts the 90 s window, so a re-ring never inherits an older
        // timeout.
        mainHandler.removeCallbacks(timeoutRunnable)
        mainHandler.postDelayed(timeoutRunnable, AUTO_END_TIMEOUT_MS)
        return showIncomingCallNotification(
            context = ctx,
            callLogId = callLogId,
            callerName = doctorDisplayName,
            callType = callType,
            callJson = callJson,
            isAr = isAr,
        )
    }

    internal fun showIncomingCallNotification(
        context: Context,
        callLogId: String,
        callerName: String,
        callType: String,
        callJson: String,
        isAr: Boolean,
    ): Notification {
        // Creates the channel if needed, builds one full-screen activity intent plus decline and
        // accept broadcasts, and posts the notification under NOTIFICATION_ID. A new call
        // therefore replaces the previous notification.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureIncomingChannel(manager, isAr)
        val fullScreenIntent = Intent(context, DoctorsIncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("doctors_call_json", callJson)
            putExtra("doctors_caller_name", callerName)
            putExtra("doctors_call_type", callType)
            putExtra("doctors_is_ar", isAr)
            putExtra("doctors_call_log_id", callLogId)
        }
        // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the newest call's extras instead
        // of those of an earlier call.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val declineIntent = Intent(context, IncomingCallActionReceiver::class.java).apply {
            action = "com.welrivel.doctors.ACTION_INCOMING_CALL_DECLINE"
            putExtra("doctors_call_json", callJson)
            putExtra("doctors_call_log_id", callLogId)
        }
        val declinePendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID + 1,
            declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val acceptIntent = Intent(context, IncomingCallActionReceiver::class.java).apply {
            action = "com.welrivel.doctors.ACTION_INCOMING_CALL_ACCEPT"
            putExtra("doctors_call_json", callJson)
            putExtra("doctors_call_log_id", callLogId)
        }
        val acceptPendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID + 2,
            acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The channel ID must match the one created in ensureIncomingChannel. Ongoing with
        // auto-cancel off, it stays until dismissCall cancels it or the timeout removes it.
        val notification = NotificationCompat.Builder(context, "doctors_incoming_calls_v3")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName)
            .setContentText(callType)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(AUTO_END_TIMEOUT_MS)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .addAction(
                0,
                if (isAr) "رفض" else "Decline",
                declinePendingIntent,
            )
            .addAction(
                0,
                if (isAr) "قبول" else "Accept",
                acceptPendingIntent,
            )
            .setColor(0xFF668CFC.toInt())
            .setShowWhen(true)
            .build()

        // Posted here and also returned, so that a foreground service can pass the same object to
        // startForeground.
        manager.notify(NOTIFICATION_ID, notification)
        return notification
    }

    /** Minimal low-priority notification on the incoming-call channel. */
    fun buildForegroundNotification(context: Context): Notification {
        // Used for the service's own foreground notification. The channel is ensured first because
        // it may not exist yet on this path.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureIncomingChannel(manager, isArabicLocale(context))
        return NotificationCompat.Builder(context, "doctors_incoming_calls_v3")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Doctors")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * Does nothing unless ringIncomingCall has stored a pendingReveal. A Telecom failure is only
     * logged, and the custom screen is opened in either case.
     */
    internal fun requestTelecomCall(context: Context) {
        val pending = pendingReveal ?: return
        val ctx = context.applicationContext
        try {
            // The handle is the sender, or the caller name when the sender is blank.
            DoctorsCallConnectionService.addIncomingCall(
                ctx,
                pending.callJson,
                pending.sender.ifBlank { pending.callerName },
                pending.callerName,
            )
            Log.i(TAG, "Telecom incoming call requested id=${pending.callLogId}")
        } catch (e: Exception) {
            Log.w(TAG, "Telecom incoming call unavailable: ${e.message}")
        }
        // Also open our own incoming-call screen.
        startActivityFromPending(ctx)
    }

    /**
     * Decides whether the caller should get a doctor title. For example, sender_is_doctor " True "
     * gives true; role "Patient" gives false; with neither hint present, the result is the stored
     * flutter.call_local_is_patient flag (false if absent).
     */
    private fun isSenderDoctor(context: Context, callData: Map<String, Any?>): Boolean {
        // An explicit sender_is_doctor hint wins.
        val raw = (callData["sender_is_doctor"] as String?)?.trim()?.lowercase()
        if (raw == "true" || raw == "1") return true
        if (raw == "false" || raw == "0") return false
        // Otherwise use the role tag.
        val role = (callData["role"] as String?)?.trim()?.lowercase()
        if (role == "contact" || role == "doctor") return true
        if (!role.isNullOrEmpty()) return false
        // No role hint — fall back to whether the local user is a patient.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.call_local_is_patient", false)
    }

    /**
     * Records the ended ID before anything else, so an invite for it that arrives later is dropped
     * even when this end signal is ignored.
     */
    internal fun onCallEnded(context: Context, callData: Map<String, Any?>) {
        val ctx = context.applicationContext
        val callLogId = (callData["call_log_id"] as String?)
            ?: (callData["callLogId"] as String?)
            ?: (callData["callId"] as String?)
        // With a blank or missing ID nothing is remembered, and the current ring is dismissed
        // whatever call it belongs to.
        if (!callLogId.isNullOrBlank()) {
            rememberEndedCallId(ctx, callLogId)
        }
        // Another call is ringing — ignore this end signal.
        if (activeCallId != null && !callLogId.isNullOrBlank() && activeCallId != callLogId) {
            Log.i(TAG, "End for id=$callLogId ignored; ringing $activeCallId")
            return
        }
        dismissCall(ctx)
    }

    /**
     * No intent is passed, so the accepted payload comes only from activeCallJson.
     */
    fun onAcceptTapped(context: Context) {
        acceptFromIntent(context, null)
    }

    fun onDeclineTapped(context: Context) {
        declineFromIntent(context, null)
    }

    /**
     * Stops ringing and clears the incoming-call state on accept, decline, end or timeout.
     */
    @Synchronized
    internal fun dismissCall(
        context: Context,
        accepted: Boolean = false,
        declined: Boolean = false,
        intent: Intent? = null,
        stopService: Boolean = true,
    ) {
        // The order matters: read the current state, stop sound and timeout, remove the
        // notifications and screens, then clear the fields. The decline is forwarded last, using
        // the JSON captured before the clear.
        val ctx = context.applicationContext
        // Any scheduled startCallActivity retry that holds the old value now returns without
        // opening the screen.
        generation++
        val callId = activeCallId
        // Remember the ended ID so late invites for it are ignored.
        callId?.takeIf { it.isNotBlank() }?.let { rememberEndedCallId(ctx, it) }
        // The intent extra is only a fallback for when no call is active, for example a decline
        // tap that arrives after the state was already cleared.
        val callJson = activeCallJson ?: intent?.getStringExtra("doctors_call_json")

        mainHandler.removeCallbacks(timeoutRunnable)
        stopRinging()
        // End the Telecom-registered call.
        try { DoctorsCallConnectionService.endActiveCall() } catch (_: Exception) {}

        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
            // Also cancels a notification posted under the call ID's hash code.
            callId?.let { nm.cancel(it.hashCode()) }
            // Clear the callkit plugin's incoming notification too.
            try {
                val plugin = FlutterCallkitIncomingPlugin.getInstance()
                val mgr = plugin?.callkitNotificationManager
                if (mgr != null) {
                    callId?.let { mgr.clearIncomingNotification(Data(mapOf("id" to it)).toBundle(), accepted) }
                }
            } catch (_: Exception) {}
        } catch (e: Exception) {
            Log.w(TAG, "cancel notification: ${e.message}")
        }
        try {
            // Sends the callkit plugin's end broadcast with the accepted flag.
            ctx.sendBroadcast(CallkitIncomingActivity.getIntentEnded(ctx, accepted))
        } catch (_: Exception) {}
        if (callId != null) {
            try {
                removeCall(ctx, Data(mapOf("id" to callId)))
            } catch (_: Exception) {}
        }
        // Close any open incoming-call screen.
        DoctorsIncomingCallActivity.closeAllVariants()

        // Cleared after the cleanup above so that earlier steps can still read the call ID.
        activeCallId = null
        activeCallJson = null
        pendingReveal = null

        // ringIncomingCall passes false so that a re-ring from inside the service does not stop
        // that service.
        if (stopService) {
            try {
                ctx.stopService(Intent(ctx, IncomingCallForegroundService::class.java))
            } catch (_: Exception) {}
        }

        // Only a decline (a user tap, a plugin DECLINE or the timeout) is reported to the app. A
        // plain remote end or an accept does not go through here.
        if (declined && !callJson.isNullOrBlank()) {
            forwardDeclineToApp(ctx, callJson)
        }
        Log.d(TAG, "dismissed accepted=$accepted callId=$callId")
    }

    /**
     * Accept from the notification or incoming-call screen: stop ringing and forward the call to the app.
     */
    internal fun acceptFromIntent(context: Context, intent: Intent?) {
        // Read before dismissCall, because dismissCall sets activeCallJson to null.
        val callJson = intent?.getStringExtra("doctors_call_json")
            ?: activeCallJson
        // Accept is forwarded only after ringing and notifications are cleared, and only when a
        // payload was found.
        dismissCall(context, accepted = true)
        if (!callJson.isNullOrBlank()) {
            forwardAcceptToApp(context, callJson)
        }
    }

    /**
     * The intent is passed through so that dismissCall can take the payload from its extra when no
     * call is active.
     */
    internal fun declineFromIntent(context: Context, intent: Intent?) {
        dismissCall(context, declined = true, intent = intent)
    }

    /**
     * Mirrors the callkit plugin's own UI events. ACCEPT only dismisses and does not forward the
     * call, while DECLINE also forwards a decline through dismissCall. Events are ignored until
     * initialize has set appContext.
     */
    private val callEventCallback = object : CallkitEventCallback {
        override fun onCallEvent(event: CallkitEventCallback.CallEvent, callData: Bundle) {
            val ctx = appContext ?: return
            Log.i(TAG, "CallkitEventCallback event=$event")
            when (event) {
                CallkitEventCallback.CallEvent.ACCEPT ->
                    dismissCall(ctx, accepted = true)
                // END dismisses without forwarding, since declined is true only for DECLINE.
                CallkitEventCallback.CallEvent.DECLINE,
                CallkitEventCallback.CallEvent.END ->
                    dismissCall(ctx, declined = event == CallkitEventCallback.CallEvent.DECLINE)
            }
        }
    }

    /**
     * Briefly takes a screen-waking lock. ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire,
     * and ON_AFTER_RELEASE lets it stay on a little longer after the immediate release.
     */
    private fun wakeScreen(context: Context) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.ON_AFTER_RELEASE,
                "Doctors:IncomingCall",
            )
            wl.acquire(10_000L)
            wl.release()
        } catch (e: Exception) {
            Log.w(TAG, "wakeScreen failed: ${e.message}")
        }
    }

    internal fun isLocaleArabic(context: Context): Boolean = isArabicLocale(context)

    /**
     * Adds a localized "Dr." prefix unless the name already carries a title. For example, "Sara"
     * becomes "Dr. Sara" in English; "Prof. Dr. Sami" contains " dr." and is returned trimmed but
     * unchanged. Non-doctors and blank names are returned as given, untrimmed.
     */
    internal fun formatCallerName(displayName: String, senderIsDoctor: Boolean, isAr: Boolean): String {
        if (!senderIsDoctor) return displayName
        val trimmed = displayName.trim()
        if (trimmed.isEmpty()) return displayName
        val lower = trimmed.lowercase()
        // A title counts if the name starts with one of doctorTitles, or if a space followed by
        // one appears anywhere in the name.
        val hasTitle = doctorTitles.any { lower.startsWith(it) || lower.contains(" $it") }
        return if (hasTitle) trimmed else "${if (isAr) "د. " else "Dr. "}$trimmed"
    }

    /**
     * Read-modify-write of the whole set; a fresh HashSet is built because the set returned by
     * SharedPreferences must not be modified in place.
     */
    private fun rememberEndedCallId(context: Context, callId: String) {
        val prefs = context.getSharedPreferences(CALL_PREFS_NAME, Context.MODE_PRIVATE)
        val ids = HashSet(prefs.getStringSet(ENDED_CALL_IDS_KEY, emptySet()) ?: emptySet())
        ids.add(callId)
        // Keeps at most 30 IDs by removing whichever entry the HashSet iterates first, which is
        // not necessarily the oldest.
        while (ids.size > 30) {
            ids.remove(ids.first())
        }
        prefs.edit().putStringSet(ENDED_CALL_IDS_KEY, ids).apply()
    }

    internal fun checkCallEnded(context: Context, callId: String): Boolean = isCallEnded(context, callId)

    /**
     * A missing set or missing ID both count as not ended.
     */
    private fun isCallEnded(context: Context, callId: String): Boolean {
        val ids = context.getSharedPreferences(CALL_PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(ENDED_CALL_IDS_KEY, emptySet())
        return ids?.contains(callId) == true
    }

    /**
     * Channels exist only from API 26. Once created, the channel is never rebuilt, so its name and
     * language stay as they were the first time.
     */
    private fun ensureIncomingChannel(manager: NotificationManager, isAr: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (manager.getNotificationChannel("doctors_incoming_calls_v3") != null) return
        val channel = NotificationChannel(
            "doctors_incoming_calls_v3",
            if (isAr) "المكالمات الواردة" else "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = if (isAr) "مكالمات فيديو Doctors" else "Doctors video calls"
            // The channel is silent because the ringtone is played separately by startRingtone;
            // vibration remains on.
            setSound(null, null)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Reads the language that the Flutter app saved in its shared preferences. Arabic is the
     * default when neither key is set.
     */
    private fun isArabicLocale(context: Context): Boolean {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val lang = prefs.getString("flutter.lang", null)
            ?: prefs.getString("flutter.language", null)
        // Any value starting with "ar" counts, in any case; for example "ar_EG" gives true and
        // "en" gives false.
        return if (!lang.isNullOrBlank()) lang.startsWith("ar", ignoreCase = true) else true
    }

    /**
     * The order is: localized name (Arabic first when isAr, otherwise English first, each falling
     * back to the other), then sender_display_name, then the sender ID, then a generic "Incoming
     * call" label.
     */
    private fun resolveDisplayName(callData: Map<String, Any?>, sender: String, isAr: Boolean): String {
        val ar = (callData["sender_name_ar"] as String?)?.trim().orEmpty()
        val en = (callData["sender_name_en"] as String?)?.trim().orEmpty()
        val localeName = if (isAr) ar.ifBlank { en } else en.ifBlank { ar }
        if (localeName.isNotBlank()) return localeName
        val preferred = (callData["sender_display_name"] as String?)?.trim().orEmpty()
        if (preferred.isNotBlank()) return preferred
        if (sender.isNotBlank()) return sender
        return if (isAr) "مكالمة واردة" else "Incoming call"
    }

    /**
     * Falls back to the default notification sound when no default ringtone is set.
     */
    private fun defaultRingtoneUri(): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * Calls stopRinging first so that a previous ringtone and its saved audio mode are released
     * before new ones are taken.
     */
    private fun startRingtone(context: Context) {
        stopRinging()
        // Audio routing + ringtone for incoming calls: ring on the ringer stream through the speaker.
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Saved before the mode change; if getRingtone then returns null, the changed mode
            // stays until the next stopRinging.
            previousAudioMode = am.mode
            am.mode = AudioManager.MODE_RINGTONE
            am.isSpeakerphoneOn = true

            val rt = RingtoneManager.getRingtone(context.applicationContext, defaultRingtoneUri()) ?: return
            rt.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build()
            // Ringtone looping exists only from API 28, so on older devices the tone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rt.isLooping = true
            }
            rt.play()
            ringtone = rt
        } catch (e: Exception) {
            Log.e(TAG, "ringtone failed", e)
        }
    }

    /**
     * Safe to call when nothing is ringing. The audio mode is restored only when appContext is
     * set; otherwise previousAudioMode is kept for a later call.
     */
    private fun stopRinging() {
        try {
            soundPlayer?.stop()
        } catch (_: Exception) {}
        soundPlayer = null
        try {
            ringtone?.stop()
        } catch (_: Exception) {}
        ringtone = null
        // Restore audio mode + stop speakerphone routing.
        try {
            val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null) {
                previousAudioMode?.let { am.mode = it }
                am.isSpeakerphoneOn = false
                previousAudioMode = null
            }
        } catch (_: Exception) {}
    }

    /**
     * Public wrapper around stopRinging; it stops the sound without clearing the call state or the
     * notification.
     */
    fun stopSound() {
        stopRinging()
    }

    /**
     * Does nothing once dismissCall has cleared pendingReveal.
     */
    fun startActivityFromPending(context: Context) {
        val pending = pendingReveal ?: return
        val ctx = context.applicationContext
        scheduleStartActivity(
            context = ctx,
            callJson = pending.callJson,
            callerName = pending.callerName,
            callType = pending.callType,
            photo = pending.photo,
            isAr = pending.isAr,
            callLogId = pending.callLogId,
        )
    }

    /** Starts the incoming-call activity now and retries after 350 ms and 900 ms. */
    private fun scheduleStartActivity(
        context: Context,
        callJson: String,
        callerName: String,
        callType: String,
        photo: String,
        isAr: Boolean,
        callLogId: String,
    ) {
        // The generation is captured once. If dismissCall runs in the meantime, the 350 ms and 900
        // ms retries see a different value and do nothing.
        val gen = generation
        startCallActivity(gen, context, callJson, callerName, callType, photo, isAr, callLogId)
        mainHandler.postDelayed({
            startCallActivity(gen, context, callJson, callerName, callType, photo, isAr, callLogId)
        }, 350)
        mainHandler.postDelayed({
            startCallActivity(gen, context, callJson, callerName, callType, photo, isAr, callLogId)
        }, 900)
    }

    private fun startCallActivity(
        gen: Int,
        context: Context,
        callJson: String,
        callerName: String,
        callType: String,
        photo: String,
        isAr: Boolean,
        callLogId: String,
    ) {
        // Stale launch from an earlier ring or a dismissed call.
        if (gen != generation) return
        try {
            DoctorsIncomingCallActivity.start(
                context,
                callJson,
                callerName,
                callType,
                photo,
                isAr,
                callLogId,
            )
            Log.d(TAG, "DoctorsIncomingCallActivity started")
        } catch (e: Exception) {
            Log.w(TAG, "startActivity blocked — FSI will open UI: ${e.message}")
        }
    }

    /**
     * Forwards the accepted payload to MainActivity via ACTION_CALL_ACCEPT.
     */
    private fun forwardAcceptToApp(context: Context, callJson: String) {
        // Parsing into a raw HashMap with Gson turns JSON numbers into Double; the payload's flags
        // and timestamp are then overwritten.
        try {
            @Suppress("UNCHECKED_CAST")
            val map = Gson().fromJson(callJson, HashMap::class.java) as HashMap<String, Any?>
            map["accepted"] = true
            map["declined"] = false
            map["saved_at"] = System.currentTimeMillis().toString()
            val prefs = context.getSharedPreferences(CALL_PREFS_NAME, Context.MODE_PRIVATE)
            // The same payload is also saved under PENDING_CALL_PAYLOAD in CALL_PREFS, so it can
            // still be read if the intent extra is not consumed.
            prefs.edit().putString("PENDING_CALL_PAYLOAD", Gson().toJson(map)).apply()

            val intent = Intent(context, MainActivity::class.java).apply {
                action = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT"
                // With SINGLE_TOP, a MainActivity already on top receives this as a new intent
                // instead of a second instance.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("EXTRA_CALLKIT_CALL_DATA", Gson().toJson(map))
            }
            context.startActivity(intent)
            Log.i(TAG, "Forwarded accept to MainActivity")
        } catch (e: Exception) {
            Log.e(TAG, "forwardAcceptToApp failed", e)
        }
    }

    /**
     * Same flow as forwardAcceptToApp, but with declined set to true and the callkit decline
     * action. It is public so that callers outside dismissCall can report a decline too.
     */
    fun forwardDeclineToApp(context: Context, callJson: String) {
        try {
            @Suppress("UNCHECKED_CAST")
            val map = Gson().fromJson(callJson, HashMap::class.java) as HashMap<String, Any?>
            map["declined"] = true
            map["accepted"] = false
            map["saved_at"] = System.currentTimeMillis().toString()
            val prefs = context.getSharedPreferences(CALL_PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString("PENDING_CALL_PAYLOAD", Gson().toJson(map)).apply()

            val intent = Intent(context, MainActivity::class.java).apply {
                action = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("EXTRA_CALLKIT_CALL_DATA", Gson().toJson(map))
            }
            context.startActivity(intent)
            Log.i(TAG, "Forwarded decline to MainActivity")
        } catch (e: Exception) {
            Log.e(TAG, "forwardDeclineToApp failed", e)
        }
    }

    /**
     * Lowercase prefixes checked by formatCallerName. Entries ending in a space only match a title
     * followed by more text.
     */
    private val doctorTitles = listOf(
        "د.", "د ", "دكتور", "الدكتور", "الطبيب", "dr.", "dr ", "doctor ",
    )
}
