/*
 * Checks that an invite starts the ringing service only when no activity of the app is started.
 * Building MainActivity runs IncomingCallNotifier.initialize, which registers the foreground
 * tracking.
 */
package com.welrivel.doctors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun invitesRingOnlyWhileTheAppIsInTheBackground() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val invite = mapOf("call_log_id" to "201", "sender" to "u1")

        IncomingCallNotifier.onInviteReceived(app, invite)
        // MainActivity is still started here, so the invite rings nothing and no service start is
        // queued.
        assertNull(shadowOf(app).nextStartedService)

        // Stopping the only started activity drops the started count to zero, so the app counts as
        // background.
        main.pause().stop()
        IncomingCallNotifier.onInviteReceived(app, invite)
        assertEquals(
            "com.welrivel.doctors.ACTION_INCOMING_CALL_START",
            shadowOf(app).nextStartedService.action,
        )
    }
}
