package com.elderex.meowjot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.elderex.meowjot.service.SlipObserverService
import com.elderex.meowjot.util.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts MeowJot in its host here, Robolectric, as Android does: the manifest's Application, the
 * launcher activity from its intent, the service it asks for, and a few seconds of the main looper.
 * Saves target/dashboard.png and target/settings.png. Not part of the tests; run it with
 * mvn test -Dtest=AppLauncher -Dmeowjot.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("meowjot.server")?.let { AppPreferences(app).serverUrl = it }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(30) {
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(SlipObserverService::class.java, it).create().startCommand(0, 1) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        save(activity, "dashboard")
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        save(activity, "settings")
    }

    private fun save(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name.png")
    }
}
