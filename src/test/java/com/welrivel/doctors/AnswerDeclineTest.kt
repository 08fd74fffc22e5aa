/*
 * Tests the path from a ringing call to the user's answer under Robolectric. A call is rung
 * through the foreground service, and the screen is built from the exact Intent the notifier
 * started. The tests then check its labels per language, and that Accept from the notification or
 * Decline from the screen forwards the call to MainActivity. After forwarding, the notification
 * must be gone, the screen finishing and the payload stored in shared preferences.
 */
package com.welrivel.doctors

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AnswerDeclineTest {

    /**
     * Kept so closeScreen can drive the screen through pause, stop and destroy after each test.
     */
    private var screen: ActivityController<DoctorsIncomingCallActivity>? = null

    /** Rings a call as the app does and opens the screen that the notifier started. */
    private fun ringAndOpenScreen(id: String): DoctorsIncomingCallActivity {
        ringThroughService(mapOf("call_log_id" to id, "sender_name_en" to "Ahmed", "role" to "doctor"))!!
        // startedActivities drains the started intents, so first() is the screen this ring opened.
        val started = startedActivities().first()
        assertEquals(DoctorsIncomingCallActivity::class.java.name, started.component?.className)
        screen = Robolectric.buildActivity(DoctorsIncomingCallActivity::class.java, started).setup()
        return screen!!.get()
    }

    /** Robolectric runs no lifecycle after finish(); the system would stop the screen. */
    @After
    fun closeScreen() {
        screen?.pause()?.stop()?.destroy()
        // The notifier outlives each test's app, so the call is dismissed to let the next test
        // ring from nothing.
        IncomingCallNotifier.dismissCall(app)
    }

    private fun DoctorsIncomingCallActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun screenShowsCallerAndButtonsInTheUiLanguage() {
        setLanguage("en")
        val english = ringAndOpenScreen("401")
        assertEquals("Dr. Ahmed", english.label(R.id.caller_name))
        assertEquals("Video call", english.label(R.id.call_type))
        assertEquals("Decline", english.label(R.id.decline_button))
        assertEquals("Accept", english.label(R.id.accept_button))
        // Ends the English call and its screen first, so the second ring with id 402 opens a new
        // screen.
        closeScreen()

        setLanguage("ar")
        val arabic = ringAndOpenScreen("402")
        // Only the English name is given, so the Arabic title falls back to it behind the Arabic
        // doctor prefix.
        assertEquals("د. Ahmed", arabic.label(R.id.caller_name))
        assertEquals("مكالمة فيديو", arabic.label(R.id.call_type))
        assertEquals("رفض", arabic.label(R.id.decline_button))
        assertEquals("قبول", arabic.label(R.id.accept_button))
    }

    @Test
    fun notificationAcceptForwardsAcceptedCall() {
        val open = ringAndOpenScreen("403")
        val notification = shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID)
        // No language was stored in this test, so the notification is Arabic and "قبول" is its
        // Accept action.
        notification.actions.single { it.title == "قبول" }.actionIntent.send()
        // The action's broadcast reaches IncomingCallActionReceiver only when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertForwarded("com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT", "accepted", "403")
        assertTrue(open.isFinishing)
    }

    @Test
    fun screenDeclineForwardsDeclinedCall() {
        val open = ringAndOpenScreen("404")
        // Clicking the button calls declineFromIntent with the screen's own intent, which carries
        // the call's extras.
        open.findViewById<Button>(R.id.decline_button).performClick()

        assertForwarded("com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE", "declined", "404")
        assertTrue(open.isFinishing)
    }

    private fun assertForwarded(action: String, flag: String, callLogId: String) {
        // The forwarded call must leave no incoming notification behind.
        assertNull(shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID))
        val forwarded = forwardedToMainActivity()!!
        assertEquals(action, forwarded.action)
        val payload = forwardedPayload(forwarded)
        assertEquals(true, payload[flag])
        assertEquals(callLogId, payload["call_log_id"])
        val stored = app.getSharedPreferences("CALL_PREFS", Context.MODE_PRIVATE)
            .getString("PENDING_CALL_PAYLOAD", null)
        // The stored payload must equal the JSON string sent in the forwarded intent exactly.
        assertEquals(forwarded.getStringExtra("EXTRA_CALLKIT_CALL_DATA"), stored)
    }
}
