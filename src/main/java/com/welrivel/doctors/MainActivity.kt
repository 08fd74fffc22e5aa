package com.welrivel.doctors

import android.app.Activity
import android.os.Bundle

/**
 * Stand-in for the app's Flutter host activity. In the full app the Flutter UI runs here; that UI
 * is not part of this project. It is the launcher, and the target of the accept and decline
 * intents that IncomingCallNotifier forwards.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IncomingCallNotifier.initialize(this)
    }
}
