/*
 * Tests the background watching switch and service, folder detection, and the scan of existing
 * images, all against AppTest's in-memory MediaStore provider. Images are added through the
 * resolver, and the insert notifies SlipContentObserver. Uploads are checked as queued WorkSpecs
 * rather than being run. The service is built by hand from the intent the switch started, since
 * Robolectric only records the start.
 */
package com.elderex.meowjot

import android.provider.MediaStore
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.elderex.meowjot.observer.SlipContentObserver
import com.elderex.meowjot.service.SlipObserverService
import com.elderex.meowjot.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Background watching, Detect folders, Scan existing. */
class WatchTest : AppTest() {

    @Test
    fun switchRunsTheServiceWhoseObserverQueuesNewSlipsOfMonitoredFolders() {
        registerMediaStore()
        // An image added before launch sets where the first check stands, so it must not be
        // uploaded.
        val oldId = addImage("old.jpg", "K PLUS")
        val activity = launch().get()
        val switch = activity.view<SwitchCompat>(R.id.switchService)
        val status = activity.view<TextView>(R.id.tvServiceStatus)

        // Switching off first gives a known state, so switching on again records a fresh start to
        // assert on.
        switch.isChecked = false
        assertEquals(SlipObserverService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(prefs.isServiceEnabled)
        assertTrue(status.text.startsWith("🔴"))
        assertTrue(activity.view<TextView>(R.id.tvObserverIndicator).text.startsWith("🔴"))
        shadowOf(app).clearStartedServices()
        switch.isChecked = true
        val started = shadowOf(app).nextStartedService
        assertEquals(SlipObserverService::class.java.name, started.component?.className)
        assertTrue(prefs.isServiceEnabled)
        assertTrue(status.text.startsWith("🟢"))

        // startCommand runs onStartCommand, which puts the service in the foreground and registers
        // the observer on the images URI.
        val service = Robolectric.buildService(SlipObserverService::class.java, started).create().startCommand(0, 1)
        assertEquals(NotificationHelper.FOREGROUND_NOTIF_ID, shadowOf(service.get()).lastForegroundNotificationId)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val observers = shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        assertTrue(observers.single() is SlipContentObserver)
        // the first check only marks where the gallery stands
        assertEquals(oldId.lastPathSegment!!.toLong(), prefs.lastImageId)
        assertEquals(emptyList<String>(), queuedUploads())

        val slip = addImage("slip.jpg", "K PLUS")
        // Downloads is not a monitored folder, so only the K PLUS slip is queued.
        addImage("cat.jpg", "Downloads")
        waitUntil("the new slip's upload") { queuedUploads().isNotEmpty() }
        assertEquals(listOf(slip.toString()), queuedUploads())
        // lastImageId moves past the slip to the Downloads image, inserted next with an id one
        // higher, because ids are tracked even for images that are not queued.
        assertEquals(slip.lastPathSegment!!.toLong() + 1, prefs.lastImageId)

        service.destroy()
        assertTrue(shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun detectFoldersTicksBankFoldersOrListsWhatItFound() {
        registerMediaStore()
        // Monitoring only Pictures makes any box that detection ticks visible.
        prefs.monitoredFolders = setOf("Pictures")
        addImage("a.jpg", "Slip 2026")
        addImage("b.jpg", "Camera")
        val activity = launch().get()
        val detect = activity.view<Button>(R.id.btnDetectFolders)
        val boxes = listOf(R.id.cbKPlus, R.id.cbKrungthai, R.id.cbScb, R.id.cbScreenshots).map { activity.view<CheckBox>(it) }

        detect.performClick()
        waitUntil("the folder scan") { detect.isEnabled }
        // A found folder that matches no checkbox is listed in a toast with its keyword: "Slip
        // 2026" matches "slip", and "Camera" matches nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Slip 2026 (slip)"))
        assertFalse(ShadowToast.getTextOfLatestToast().contains("Camera"))
        assertTrue(boxes.none { it.isChecked })

        // Underscores read as spaces, so K_PLUS matches "k plus". This ticks cbKPlus and adds K
        // PLUS to the monitored folders.
        addImage("c.jpg", "K_PLUS")
        detect.performClick()
        waitUntil("the second folder scan") { detect.isEnabled }
        assertTrue(activity.view<CheckBox>(R.id.cbKPlus).isChecked)
        assertTrue(boxes.drop(1).none { it.isChecked })
        assertEquals(setOf("Pictures", "K PLUS"), prefs.monitoredFolders)
    }

    @Test
    fun scanExistingQueuesEveryImageOfMonitoredFolders() {
        registerMediaStore()
        val activity = launch().get()
        val scan = activity.view<Button>(R.id.btnScanExisting)

        // With no images the scan ends at once and shows an informational toast.
        scan.performClick()
        waitUntil("the empty scan's answer") { ShadowToast.getTextOfLatestToast().startsWith("ℹ️") }

        val slips = listOf(addImage("1.jpg", "SCB EASY"), addImage("2.jpg", "Pictures"))
        addImage("3.jpg", "Downloads")
        // A high lastImageId shows that the scan ignores it and reads every image.
        prefs.lastImageId = 99
        scan.performClick()
        waitUntil("the scan's answer") { ShadowToast.getTextOfLatestToast().contains("2 รูป") }
        // The SCB EASY and Pictures images are queued, and the Downloads image is not.
        waitUntil("both uploads") { queuedUploads().size == 2 }
        assertEquals(slips.map { it.toString() }.toSet(), queuedUploads().toSet())
    }
}
