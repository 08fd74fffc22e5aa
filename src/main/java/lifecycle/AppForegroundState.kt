package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app is in the foreground: true while at least one of its activities is
 * started. Registered once by IncomingCallNotifier.initialize.
 */
object AppForegroundState : Application.ActivityLifecycleCallbacks {

    @Volatile private var startedActivities = 0

    fun isInForeground(): Boolean = startedActivities > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
