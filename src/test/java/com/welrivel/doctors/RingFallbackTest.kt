/*
 * Checks the fallback path for when the platform refuses to start the ringing service. The custom
 * Application throws from startForegroundService. The notifier is then expected to ring inside the
 * process: it posts the notification itself, adds the Telecom call and opens the screen.
 */
package com.welrivel.doctors

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An app whose foreground-service starts the platform refuses. */
class NoForegroundServiceApp : Application() {
    /**
     * Throws for every foreground-service start, the same way the platform does when refusing it.
     */
    override fun startForegroundService(service: Intent): ComponentName? =
        throw IllegalStateException("not allowed to start a foreground service")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = NoForegroundServiceApp::class)
class RingFallbackTest {

    @Test
    fun refusedServiceStillRingsInProcess() {
        IncomingCallNotifier.onInviteReceived(app, mapOf("call_log_id" to "301", "sender_name_en" to "Omar"))

        val notification = shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID)
        // No role is given, so the title has no prefix, and no Arabic name exists, so the English
        // "Omar" is shown.
        assertEquals("Omar", notification.title)
        // Exactly one Telecom call is expected, even though the service never ran.
        assertEquals(1, shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls.size)
        assertEquals(
            DoctorsIncomingCallActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component?.className,
        )
    }
}
