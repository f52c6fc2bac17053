package com.elderex.meowjot

import android.app.Application
import androidx.work.Configuration
import com.elderex.meowjot.util.NotificationHelper

/**
 * Creating a NotificationHelper registers both channels, so they exist before anything posts.
 * As a Configuration.Provider it lets WorkManager initialize on demand.
 */
class MeowJotApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Ensure notification channels are initialized globally
        NotificationHelper(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
