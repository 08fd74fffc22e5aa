package com.welrivel.doctors

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the host's part under Robolectric. It launches the app, sends it to the
 * background, delivers an invite as a push would and prints what rang.
 * Run: mvn test -Dtest=IncomingCallExample [-Dlang=en -Dcall_log_id=.. -Dsender=.. -Dsender_name_en=..
 *   -Dsender_name_ar=.. -Drole=..]
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallExample {

    @Test
    fun ring() {
        System.getProperty("lang")?.let { setLanguage(it) }
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val invite = mapOf(
            "call_log_id" to System.getProperty("call_log_id", "1001"),
            "sender" to System.getProperty("sender", "u42"),
            "sender_name_en" to System.getProperty("sender_name_en", "Ahmed"),
            "sender_name_ar" to System.getProperty("sender_name_ar", "أحمد"),
            "role" to System.getProperty("role", "doctor"),
        )
        println("Invite: $invite")
        val service = ringThroughService(invite)
        if (service == null) {
            println("Nothing rang: the invite was refused")
            return
        }
        val notification = shadowOf(service).lastForegroundNotification
        println("Notification: ${notification.title} | ${notification.text}")
        println("Actions: ${notification.actions.joinToString { it.title }}")
        println("Screen opened: ${startedActivities().firstOrNull()?.component?.shortClassName}")
    }
}
