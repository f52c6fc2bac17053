/*
 * Base class for the Robolectric tests. It gives each test the running Application and its
 * preferences, launches MainActivity through the package's launch intent, and pumps the main
 * looper until a condition holds. Uploads are observed either as WorkSpec rows in WorkManager's
 * Room database or as WorkInfos found by the worker's class-name tag. Two nested content providers
 * stand in for MediaStore's images and a documents tree. A test registers them before launching,
 * so the app's queries reach them.
 */
package com.elderex.meowjot

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract
import android.view.View
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.elderex.meowjot.util.AppPreferences
import java.util.concurrent.CompletableFuture
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the tests share: the app started as Android starts it, the host's media store and documents
 * provider (Robolectric has neither), and the uploads that WorkManager holds.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = AppPreferences(app)

    /** WorkManager outlives a test's Application: each test initializes it anew through the app. */
    @Before
    fun forgetWorkManager() {
        // Clearing both static instances makes the next WorkManager.getInstance initialize from
        // the current test's Application, so a test sees only the work it queued itself.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and fails the test if done
     * never returns true. The main looper is idled before each check so that posted callbacks and
     * results reach the UI.
     */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** The image URIs of every upload queued so far (Room refuses the main thread). */
    fun queuedUploads(): List<String?> = CompletableFuture.supplyAsync {
        // Runs on a pool thread through supplyAsync and get, and reads the input of every WorkSpec
        // whatever its state, so queued, running and finished uploads all count.
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        dao.getWorkSpecs(dao.getAllWorkSpecIds()).map { it.input.getString("image_uri") }
    }.get()

    /**
     * WorkManager tags each request with its worker's class name, so this tag finds every
     * UploadSlipWorker request.
     */
    fun workInfos() = WorkManager.getInstance(app).getWorkInfosByTag("com.elderex.meowjot.worker.UploadSlipWorker").get()

    /**
     * Inserting through the resolver reaches MediaStoreProvider, which assigns the next _id and
     * notifies observers of the images URI.
     */
    fun addImage(name: String, folder: String): Uri =
        app.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_display_name", name); put("bucket_display_name", folder) })!!

    /**
     * Registers the provider under the authority "media", so that MediaStore's
     * EXTERNAL_CONTENT_URI resolves to it.
     */
    fun registerMediaStore() = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")!!

    fun registerDocuments() = Robolectric.setupContentProvider(DocumentsProvider::class.java, DOCS)!!

    /** MediaStore's images, as real rows that honour the query's selection. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * The in-memory table is created on first use. _id INTEGER PRIMARY KEY hands out ascending
         * ids 1, 2, 3, which the observer's "_id > ?" query depends on.
         */
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, bucket_display_name TEXT)")
            }
        }

        override fun onCreate() = true
        /**
         * Selection, args and sort go straight to SQLite, so "_id > ?" and "_id ASC" filter and
         * order as a device would.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query("images", projection, selection, args, null, null, sort)

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = db.insert("images", null, values)
            // notifyChange is what calls onChange on a ContentObserver registered for the images
            // URI.
            context!!.contentResolver.notifyChange(uri, null)
            return ContentUris.withAppendedId(uri, id)
        }

        override fun getType(uri: Uri) = "image/jpeg"
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    /** One picked folder, "Slips", holding two images and a text file. */
    class DocumentsProvider : ContentProvider() {
        private val docs = mapOf(
            "root" to ("Slips" to Document.MIME_TYPE_DIR),
            "slip.jpg" to ("slip.jpg" to "image/jpeg"),
            "scan.png" to ("scan.png" to "image/png"),
            "notes.txt" to ("notes.txt" to "text/plain")
        )

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // A URI ending in "children" lists the three files under the root. Any other URI is
            // one document, such as the tree root, whose id is read from the URI.
            val ids = if (uri.lastPathSegment == "children") docs.keys - "root" else setOf(DocumentsContract.getDocumentId(uri))
            return MatrixCursor(projection).apply {
                // Values are filled in the order of the caller's projection. Any column other than
                // id, name and MIME type stays null.
                for (id in ids) addRow(projection!!.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> id
                        Document.COLUMN_DISPLAY_NAME -> docs.getValue(id).first
                        Document.COLUMN_MIME_TYPE -> docs.getValue(id).second
                        else -> null
                    }
                })
            }
        }

        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Authority under which DocumentsProvider is registered and from which the tests build
         * tree URIs.
         */
        const val DOCS = "com.elderex.meowjot.test.documents"
    }
}
