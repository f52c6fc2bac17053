/*
 * Runs as a foreground service that keeps a content observer registered on the shared external
 * image collection for as long as the service lives. onCreate posts the ongoing notice first, then
 * builds and registers the observer. Each start request asks that observer to check for new slips,
 * and onDestroy unregisters it.
 */
package com.elderex.meowjot.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import com.elderex.meowjot.observer.SlipContentObserver
import com.elderex.meowjot.util.NotificationHelper

class SlipObserverService : Service() {

    /**
     * Null before onCreate and after onDestroy, so the safe calls below do nothing at those times.
     */
    private var observer: SlipContentObserver? = null

    companion object {
        private const val TAG = "SlipObserverService"
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Creating SlipObserverService...")

        val notificationHelper = NotificationHelper(this)
        val foregroundNotif = notificationHelper.buildForegroundNotification()
        
        // Promote the service to Foreground state immediately
        startForeground(NotificationHelper.FOREGROUND_NOTIF_ID, foregroundNotif)

        // Initialize ContentObserver on the main looper thread
        val handler = Handler(Looper.getMainLooper())
        // The main-looper handler makes change callbacks arrive on the main thread; registering
        // with descendants set to true also reports changes to individual image URIs under the
        // collection.
        observer = SlipContentObserver(this, handler)

        // Register directly on GLOBAL MediaStore Image content URI
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer!!
        )

        Log.i(TAG, "ContentObserver registered successfully.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "SlipObserverService onStartCommand.")
        observer?.checkForNewSlips()
        // After a kill, START_STICKY makes the system recreate the service with a null intent,
        // which this method does not read anyway.
        return START_STICKY // START_STICKY ensures it gets Restarted by Android if terminated
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "Stopping SlipObserverService...")
        observer?.let {
            contentResolver.unregisterContentObserver(it)
            observer = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
