/*
 * Drives MainActivity through Robolectric and checks the dashboard WebView, tab switching, Back
 * handling, the server URL settings and the folder checkboxes. Each test writes preferences before
 * launching, since the activity reads them at start. The WebView client's callbacks are called
 * directly with hand-built WebResourceRequests. Robolectric's shadows record loads, reloads, back
 * navigation and started activities for the assertions. File choosing needs WebView provider
 * statics that Robolectric lacks, so one test installs proxies for them for its own run only.
 */
package com.elderex.meowjot

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.elderex.meowjot.util.AppPreferences
import com.elderex.meowjot.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start, the dashboard, tabs and Back, the server URL, the monitored folders. */
class DashboardTest : AppTest() {

    /**
     * Only the URL and the main-frame flag vary. The rest describe a fixed GET made by a user
     * gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsDashboardLoadsServerAndAsksPermissions() {
        // The address has no scheme, so the test checks that the dashboard loads it with http
        // added.
        prefs.serverUrl = "127.0.0.1:8080"
        val activity = launch().get()

        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutDashboard).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.layoutSettings).visibility)
        assertEquals("http://127.0.0.1:8080", shadowOf(activity.view<WebView>(R.id.webViewDashboard)).lastLoadedUrl)
        // lastRequestedPermission holds the latest request's permissions. containsAll lets that
        // request ask for more than these two.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)))
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Both notification channels exist right after launch, before any upload has happened.
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_FOREGROUND_ID))
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_SLIPS_ID))
    }

    @Test
    fun loadErrorShowsPanelWithRetryAndSettings() {
        prefs.serverUrl = "http://127.0.0.1:8000"
        val activity = launch().get()
        val web = activity.view<WebView>(R.id.webViewDashboard)
        val client = shadowOf(web).webViewClient
        val error = activity.view<View>(R.id.layoutError)

        client.onPageStarted(web, "http://127.0.0.1:8000", null)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.progressBar).visibility)
        // An error on a subresource, here an image, leaves the page showing. Only the main-frame
        // error next opens the error panel and hides the progress bar.
        client.onReceivedError(web, request("http://127.0.0.1:8000/logo.png", mainFrame = false), null)
        assertEquals(View.GONE, error.visibility)
        client.onReceivedError(web, request("http://127.0.0.1:8000"), null)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.progressBar).visibility)
        assertTrue(activity.view<TextView>(R.id.tvErrorDetail).text.contains("http://127.0.0.1:8000"))

        // Loading about:blank first means the next assertion proves that Retry loads the server
        // URL again, not that the earlier load is still recorded.
        web.loadUrl("about:blank")
        activity.view<Button>(R.id.btnRetryLoad).performClick()
        assertEquals("http://127.0.0.1:8000", shadowOf(web).lastLoadedUrl)
        // Starting a new page load hides the error panel again.
        client.onPageStarted(web, "http://127.0.0.1:8000", null)
        assertEquals(View.GONE, error.visibility)

        activity.view<Button>(R.id.btnGoSettings).performClick()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutSettings).visibility)
    }

    @Test
    fun pullToRefreshReloadsAndLinksGoWhereTheyBelong() {
        prefs.serverUrl = "http://127.0.0.1:8080"
        val activity = launch().get()
        val web = activity.view<WebView>(R.id.webViewDashboard)
        val client = shadowOf(web).webViewClient

        // The refresh listener is a private field of SwipeRefreshLayout, so reflection reads it to
        // simulate a pull.
        val swipe = activity.view<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        shadowOf(activity).clearNextStartedActivities()
        // A link on the configured server and one on an sslip.io host both stay in the WebView.
        // Returning false lets it load them, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:8080/slips?page=2")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://10-0-0-1.sslip.io/")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An .apk link is consumed without opening anything, and a toast is shown instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://files.example/download/app.apk")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())

        // A different port counts as another site, so the link goes out as an ACTION_VIEW intent
        // with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:9090/other")))
        val out = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("http://127.0.0.1:9090/other", out.dataString)
    }

    /**
     * Robolectric has no WebView provider, whose statics parse a file chooser's result on a phone:
     * the host's part is given here for this test.
     */
    private fun withWebViewStatics(test: () -> Unit) {
        // Two dynamic proxies implement the provider interfaces. Only getStatics and
        // parseFileChooserResult answer, and the latter returns the result Intent's data as a
        // one-element array, or null without data.
        val loader = javaClass.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))) { _, method, args ->
            if (method.name == "parseFileChooserResult") (args[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"))) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // sProviderInstance is the provider WebViewFactory hands out, so setting it makes
        // WebView's statics come from the proxy. The finally block resets it even when the test
        // fails.
        val field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance").apply { isAccessible = true }
        field.set(null, provider)
        try { test() } finally { field.set(null, null) }
    }

    @Test
    fun fileInputGetsThePickedFile() = withWebViewStatics {
        val activity = launch().get()
        val web = activity.view<WebView>(R.id.webViewDashboard)
        var given: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { given = it }

        // Returning true tells the WebView that the app will deliver the choice through the
        // callback.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picker's result passes through the activity's result handling. There the proxy's
        // parseFileChooserResult turns it into the array the callback receives.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), given?.toList())
    }

    @Test
    fun tabsSwitchTitlesAndBackReturnsThenGoesBackInHistory() {
        val controller = launch()
        val activity = controller.get()
        val web = activity.view<WebView>(R.id.webViewDashboard)
        val title = activity.view<TextView>(R.id.tvTopTitle)
        // The dashboard title is read rather than written out, so only the settings title is fixed
        // text.
        val dashboardTitle = title.text.toString()

        activity.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_settings
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutSettings).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.layoutDashboard).visibility)
        assertEquals("ตั้งค่าระบบตรวจจับสลิป", title.text.toString())

        // On the settings tab, Back returns to the dashboard instead of leaving the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutDashboard).visibility)
        assertEquals(dashboardTitle, title.text.toString())
        assertFalse(activity.isFinishing)

        // With WebView history, Back steps back in the page. In the last step, without history,
        // Back finishes the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverUrlSaveResetAndLegacyAddress() {
        // An older stored address is replaced by the default at launch, in the field, in the
        // WebView and, as the raw SharedPreferences read shows, in storage.
        prefs.serverUrl = "http://100.116.222.1:8000"
        val activity = launch().get()
        val web = activity.view<WebView>(R.id.webViewDashboard)
        val field = activity.view<TextView>(R.id.etServerUrl)
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, field.text.toString())
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, app.getSharedPreferences("meowjot_prefs", 0).getString("server_url", null))

        // Surrounding spaces are trimmed before saving. The stored value keeps no scheme, while
        // the WebView loads it with http added.
        field.text = "  127.0.0.1:8081  "
        activity.view<Button>(R.id.btnSaveServerUrl).performClick()
        assertEquals("127.0.0.1:8081", prefs.serverUrl)
        assertEquals("http://127.0.0.1:8081", shadowOf(web).lastLoadedUrl)

        // A blank entry saves and loads nothing: the stored URL stays, and the WebView keeps
        // about:blank.
        field.text = "   "
        web.loadUrl("about:blank")
        activity.view<Button>(R.id.btnSaveServerUrl).performClick()
        assertEquals("127.0.0.1:8081", prefs.serverUrl)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)

        // Reset puts the default into the preferences, the field and the WebView at once.
        activity.view<Button>(R.id.btnResetServerUrl).performClick()
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, prefs.serverUrl)
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, field.text.toString())
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun folderChoicesAreSavedAndRestored() {
        val activity = launch().get()
        // Each checkbox change is stored immediately, with no save button, giving DEFAULT_FOLDERS
        // without Pictures and with Screenshots.
        activity.view<CheckBox>(R.id.cbPictures).isChecked = false
        activity.view<CheckBox>(R.id.cbScreenshots).isChecked = true
        val expected = AppPreferences.DEFAULT_FOLDERS - "Pictures" + "Screenshots"
        assertEquals(expected, prefs.monitoredFolders)

        // A second launch restores every box from the same preferences, while an untouched box
        // such as cbKPlus stays checked.
        val again = launch().get()
        assertFalse(again.view<CheckBox>(R.id.cbPictures).isChecked)
        assertTrue(again.view<CheckBox>(R.id.cbScreenshots).isChecked)
        assertTrue(again.view<CheckBox>(R.id.cbKPlus).isChecked)
        assertEquals(expected, prefs.monitoredFolders)
    }
}
