package com.elderex.meowjot

import android.app.Application
import com.elderex.meowjot.util.NotificationHelper

/**
 * Creating a NotificationHelper registers both channels, so they exist before anything posts.
 */
class MeowJotApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Ensure notification channels are initialized globally
        NotificationHelper(this)
    }
}
