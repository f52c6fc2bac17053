/*
 * Tests the manual pick buttons, custom folder handling, and the upload worker against a local
 * HTTP server. Picking is simulated by clicking a button and delivering a result to the activity's
 * pending request. The JDK HttpServer records each request body. It answers from a queue that a
 * test fills before uploading, so each upload gets the next queued status and JSON. Outcomes are
 * read from WorkInfos, and notifications from the shadow NotificationManager.
 */
package com.elderex.meowjot

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

/** Picked slips, custom folders, the upload and its notification. */
class UploadTest : AppTest() {

    private val received = mutableListOf<String>()
    private val answers = ArrayDeque<Pair<Int, String>>()
    /**
     * Port 0 binds any free port, read back later from server.address. Each test instance gets its
     * own server, stopped after the test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Decoding the body as ISO-8859-1 maps each byte to one char, so both the multipart
        // headers and the raw image bytes can be searched as text.
        createContext("/api/slips") { exchange ->
            received += String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            val (status, body) = answers.removeFirst()
            // The body length is sent as the content length. The answers here are ASCII, so their
            // char count equals their byte count.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun pick(activity: MainActivity, button: Int, result: Intent) {
        activity.view<Button>(button).performClick()
        // Hands the result to the intent of the latest activity started for result, as the system
        // picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    /**
     * Writes the text into a temp image and picks it with the test upload button. It then waits
     * for the one new WorkInfo to finish, or to be enqueued again after an attempt, which is how a
     * retry shows.
     */
    private fun uploadSlip(activity: MainActivity, bytes: String): WorkInfo {
        val image = File.createTempFile("slip", ".jpg").apply { writeText(bytes) }
        val before = workInfos().map { it.id }
        pick(activity, R.id.btnTestUpload, Intent().setData(Uri.fromFile(image)))
        // Work that existed before the pick is excluded by id, so only this upload is followed.
        val upload = { workInfos().singleOrNull { it.id !in before } }
        waitUntil("the upload to end") { upload()?.run { state.isFinished || state == WorkInfo.State.ENQUEUED && runAttemptCount > 0 } == true }
        return upload()!!
    }

    @Test
    fun pickedSlipsAreQueued() {
        val activity = launch().get()
        val one = Uri.parse("content://media/external/images/media/5")
        // One image arrives as the intent's data, and two arrive as ClipData from the multiple
        // picker.
        pick(activity, R.id.btnTestUpload, Intent().setData(one))
        val two = listOf(Uri.parse("content://media/external/images/media/6"), Uri.parse("content://media/external/images/media/7"))
        pick(activity, R.id.btnPickMultipleSlips, Intent().apply {
            clipData = ClipData.newRawUri(null, two[0]).apply { addItem(ClipData.Item(two[1])) }
        })
        // Only the set of queued URIs is compared, not the order they were queued in.
        waitUntil("three uploads") { queuedUploads().size == 3 }
        assertEquals((two + one).map { it.toString() }.toSet(), queuedUploads().toSet())
    }

    @Test
    fun pickedFolderIsKeptSyncedAndRemoved() {
        // The documents provider is registered before the pick, so the folder's name and children
        // can be queried.
        registerDocuments()
        val activity = launch().get()
        val list = activity.view<ViewGroup>(R.id.llCustomFoldersList)
        val tree = Uri.parse("content://$DOCS/tree/root")

        pick(activity, R.id.btnPickFolder, Intent().setData(tree))
        // The tree URI is stored exactly as it was picked.
        assertEquals(setOf(tree.toString()), prefs.customFolderUris)
        assertEquals(View.GONE, activity.view<View>(R.id.tvCustomFoldersEmpty).visibility)
        // The row's first child shows the folder's display name read from the provider.
        val row = list.getChildAt(0) as ViewGroup
        assertEquals("📁 Slips", (row.getChildAt(0) as android.widget.TextView).text.toString())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog scans the folder. Of its three children only the two images are
        // queued, and the text file is skipped.
        waitUntil("the folder's two images") { queuedUploads().size == 2 }
        assertTrue(queuedUploads().all { it!!.endsWith("slip.jpg") || it.endsWith("scan.png") })

        // The row's third child removes the folder, which empties the list and shows the empty
        // label again.
        row.getChildAt(2).performClick()
        assertEquals(emptySet<String>(), prefs.customFolderUris)
        assertEquals(0, list.childCount)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvCustomFoldersEmpty).visibility)
    }

    @Test
    fun uploadNotifiesWhatTheServerRecordedAndItsTapRefreshesTheDashboard() {
        // The port comes from the running server, and the address has no scheme, so the worker
        // adds http.
        prefs.serverUrl = "127.0.0.1:${server.address.port}"
        val controller = launch()
        val activity = controller.get()
        // One answer per upload, and the second answer marks the slip as a duplicate.
        answers += 200 to """{"receiver_name":"Somchai","amount":1234.5,"category":"Food","bank":"KBank","is_duplicate":false}"""
        answers += 200 to """{"receiver_name":"Somchai","amount":1234.5,"category":"Food","bank":"KBank","is_duplicate":true}"""

        assertEquals(WorkInfo.State.SUCCEEDED, uploadSlip(activity, "slip-bytes-1").state)
        // The manual test upload sends its file as manual_test.jpg, and the body carries the temp
        // file's bytes.
        assertTrue(received[0].contains("name=\"file\"; filename=\"manual_test.jpg\""))
        assertTrue(received[0].contains("slip-bytes-1"))
        assertEquals(WorkInfo.State.SUCCEEDED, uploadSlip(activity, "slip-bytes-1").state)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "meowjot_slips_channel" }
        val texts = posted.map { shadowOf(it).contentTitle.toString() + " " + shadowOf(it).contentText }
        // One notification is for the new slip, with the amount formatted with grouping and two
        // decimals (1234.5 shows as 1,234.50), and one is for the duplicate.
        assertTrue(texts.single { it.startsWith("🐔") }.contains("Somchai ฿1,234.50 [Food] จาก KBank"))
        assertTrue(texts.single { it.startsWith("🔁") }.contains("Somchai"))
        // The first notification's first action views the server URL, with the http the worker
        // added.
        val openInWeb = shadowOf(posted[0].actions[0].actionIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:${server.address.port}", openInWeb.action to openInWeb.dataString)

        // singleTop makes a tap on the notification deliver a new intent to the existing activity
        // instead of creating a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.packageManager.getActivityInfo(activity.componentName, 0).launchMode)
        activity.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_settings
        val web = activity.view<WebView>(R.id.webViewDashboard)
        // The tapped content intent, delivered while settings is showing, switches back to the
        // dashboard and reloads the WebView once.
        controller.newIntent(shadowOf(posted[0].contentIntent).savedIntent)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutDashboard).visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun unreachableServerRetriesAndRefusalFails() {
        prefs.serverUrl = "http://127.0.0.1:${server.address.port}"
        val activity = launch().get()
        // A 422 is a refusal: the worker fails at once, and the server received exactly one
        // request.
        answers += 422 to """{"detail":"no amount"}"""
        assertEquals(WorkInfo.State.FAILED, uploadSlip(activity, "blank").state)
        assertEquals(1, received.size)

        // With the server stopped the connection throws an IOException. The worker asks for a
        // retry, so the work is enqueued again after one attempt and no notification is posted.
        server.stop(0)
        val retried = uploadSlip(activity, "slip")
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .none { it.channelId == "meowjot_slips_channel" })
    }
}
