/*
 * Holds the helpers shared by all the test classes and the main tests of IncomingCallNotifier.
 * ringThroughService follows the real path: an invite makes the notifier send a start Intent, and
 * the service is built from that Intent. startedActivities and forwardedToMainActivity drain
 * Robolectric's queue of started activities, so each check sees only what was started since the
 * last drain. The tests cover the notification, Telecom and screen, caller-name rules, calls ended
 * by the other side, the 90-second timeout, plugin events, audio routing and Telecom answer.
 */
package com.welrivel.doctors

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import com.google.gson.Gson
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Read on every use, since Robolectric gives each test a new Application.
 */
internal val app: Application get() = RuntimeEnvironment.getApplication()

internal val notifications get() = app.getSystemService(NotificationManager::class.java)

internal fun setLanguage(lang: String) {
    // The tests rely on "flutter.lang" to pick the language of titles and labels. commit writes at
    // once, so the next ring already sees the value.
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("flutter.lang", lang).commit()
}

/** Delivers an invite as a push does and runs the service from the intent the app sent; null if none. */
internal fun ringThroughService(callData: Map<String, String>): IncomingCallForegroundService? {
    IncomingCallNotifier.onInviteReceived(app, callData)
    // A null intent means the invite was refused or the app was in the foreground, so no service
    // is run.
    val intent = shadowOf(app).nextStartedService ?: return null
    return Robolectric.buildService(IncomingCallForegroundService::class.java, intent).create()
        .startCommand(0, 1).get()
}

/** Activities started since the last call, in order. */
internal fun startedActivities(): List<Intent> =
    generateSequence { shadowOf(app).nextStartedActivity }.toList()

/**
 * Draining the queue also drops any screen starts, and only the latest MainActivity start is
 * returned.
 */
internal fun forwardedToMainActivity(): Intent? =
    startedActivities().lastOrNull { it.component?.className == MainActivity::class.java.name }

/**
 * Gson reads the JSON payload into a Map; flags come back as Boolean and ids as the strings that
 * were sent.
 */
internal fun forwardedPayload(intent: Intent): Map<*, *> =
    Gson().fromJson(intent.getStringExtra("EXTRA_CALLKIT_CALL_DATA"), Map::class.java)

/**
 * A missing title or text becomes the string "null" through toString.
 */
internal val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
internal val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {

    private val invite = mapOf(
        "call_log_id" to "101", "sender" to "u7", "sender_name_en" to "Ahmed", "role" to "doctor",
    )

    /** The notifier is an object that outlives each test's app: end whatever still rings. */
    @After
    fun endRing() = IncomingCallNotifier.dismissCall(app)

    @Test
    fun backgroundInviteRingsWithNotificationTelecomAndScreen() {
        setLanguage("en")
        val service = ringThroughService(invite)!!

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(IncomingCallNotifier.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Dr. Ahmed", notification.title)
        assertEquals("Video call", notification.text)
        assertEquals(listOf("Decline", "Accept"), notification.actions.map { it.title.toString() })
        // The 90-second timeout matches the unanswered-call test below.
        assertEquals(90_000L, notification.timeoutAfter)
        assertEquals(
            DoctorsIncomingCallActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component?.className,
        )

        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Allowing the call makes Telecom call
        // DoctorsCallConnectionService.onCreateIncomingConnection, which returns the connection.
        val connection = telecom.allowIncomingCall(telecom.allIncomingCalls.single())!!
        assertEquals("Dr. Ahmed", connection.callerDisplayName)
        // The address holds the invite's "sender", u7, as a SIP handle.
        assertEquals("u7", connection.address.schemeSpecificPart)

        val screen = startedActivities().first()
        assertEquals(DoctorsIncomingCallActivity::class.java.name, screen.component?.className)
        assertEquals("101", screen.getStringExtra("doctors_call_log_id"))

        // Refused with nothing started: the id already ringing, and a blank id.
        assertNull(ringThroughService(invite))
        // A blank id such as " " is refused, just like an id that is already ringing.
        assertNull(ringThroughService(mapOf("call_log_id" to " ")))
    }

    @Test
    fun callerNameFollowsLanguageTitleAndRoleRules() {
        // Each ring gets a new id (n1, n2, and so on), so no ring is refused for an id that is
        // already ringing.
        var calls = 0
        fun ring(vararg data: Pair<String, String>) =
            IncomingCallNotifier.ringIncomingCall(app, mapOf("call_log_id" to "n${++calls}") + data)!!

        // No stored language: Arabic.
        val arabic = ring("sender_name_ar" to "أحمد", "sender_name_en" to "Ahmed", "role" to "doctor")
        assertEquals("د. أحمد", arabic.title)
        assertEquals("مكالمة فيديو", arabic.text)
        assertEquals(listOf("رفض", "قبول"), arabic.actions.map { it.title.toString() })
        assertEquals("د. محمد أحمد", ring("sender_name_ar" to "محمد أحمد", "role" to "doctor").title)

        setLanguage("en")
        // The name is trimmed and keeps one prefix: " Dr. Sara " becomes "Dr. Sara", not "Dr. Dr.
        // Sara".
        assertEquals("Dr. Sara", ring("sender_name_en" to " Dr. Sara ", "role" to "doctor").title)
        // Only role "doctor" gets a title prefix; a patient shows the bare name.
        assertEquals("Sara", ring("sender_name_en" to "Sara", "role" to "patient").title)
        // Name in the UI language, then the other language, then sender_display_name, then sender.
        assertEquals("سارة", ring("sender_name_ar" to "سارة", "role" to "patient").title)
        assertEquals("Nurse", ring("sender_display_name" to "Nurse", "sender" to "u9", "role" to "patient").title)
        assertEquals("u9", ring("sender" to "u9").title)
        // With no name and no sender at all, the title falls back to "Incoming call".
        assertEquals("Incoming call", ring().title)
    }

    @Test
    fun callEndedByOtherSideStopsOnlyThatRingAndRefusesItLater() {
        ringThroughService(invite)!!

        // Ending a different id leaves call 101 ringing, but id 102 is recorded as ended and
        // refused later.
        IncomingCallNotifier.onCallEnded(app, mapOf("call_log_id" to "102"))
        assertNotNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        assertNull(ringThroughService(invite + ("call_log_id" to "102")))

        // Ending the ringing id cancels its notification, and re-inviting 101 afterwards rings
        // nothing.
        IncomingCallNotifier.onCallEnded(app, mapOf("call_log_id" to "101"))
        assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        assertNull(ringThroughService(invite))

        // Ended between the invite and the service's start: the service still enters the
        // foreground, rings nothing and stops itself.
        IncomingCallNotifier.onInviteReceived(app, invite + ("call_log_id" to "103"))
        val intent = shadowOf(app).nextStartedService
        IncomingCallNotifier.onCallEnded(app, mapOf("call_log_id" to "103"))
        val service = Robolectric.buildService(IncomingCallForegroundService::class.java, intent)
            .create().startCommand(0, 1).get()
        // The service still has to enter the foreground, so it shows the plain "Doctors"
        // notification and then stops itself.
        assertEquals("Doctors", shadowOf(service).lastForegroundNotification.title)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unansweredCallEndsAfter90SecondsAsDecline() {
        ringThroughService(invite)!!
        // At 89 seconds the call still rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertNotNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))

        // One more second reaches the 90-second limit, and the call ends as if declined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        val forwarded = forwardedToMainActivity()!!
        assertEquals("com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE", forwarded.action)
        assertEquals(true, forwardedPayload(forwarded)["declined"])
    }

    @Test
    fun callkitDeclineForwardsDeclineAndAcceptOnlyStopsRinging() {
        ringThroughService(invite)!!
        // A DECLINE from the plugin's own call screen stops the ring and forwards a decline to
        // MainActivity.
        FlutterCallkitIncomingPlugin.sendEvent(CallkitEventCallback.CallEvent.DECLINE, Bundle())
        assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        assertEquals(
            "com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE",
            forwardedToMainActivity()!!.action,
        )

        ringThroughService(invite + ("call_log_id" to "104"))!!
        FlutterCallkitIncomingPlugin.sendEvent(CallkitEventCallback.CallEvent.ACCEPT, Bundle())
        assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        // The earlier drain removed the decline's start, so this null shows that ACCEPT forwarded
        // nothing.
        assertNull(forwardedToMainActivity())
    }

    @Test
    fun stopSoundRestoresAudioRouting() {
        val audio = app.getSystemService(AudioManager::class.java)
        ringThroughService(invite)!!
        // Ringing switches audio to ringtone mode with the speakerphone on.
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)

        IncomingCallNotifier.stopSound()
        // stopSound has to put both the mode and the speaker back.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(false, audio.isSpeakerphoneOn)
    }

    @Test
    fun telecomAnswerForwardsAccept() {
        ringThroughService(invite)!!
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val connection = telecom.allowIncomingCall(telecom.allIncomingCalls.single())!!
        connection.onAnswer()
        // Answering through Telecom is also expected to end the Telecom connection.
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)

        val forwarded = forwardedToMainActivity()!!
        assertEquals("com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT", forwarded.action)
        assertEquals("101", forwardedPayload(forwarded)["call_log_id"])
    }
}
