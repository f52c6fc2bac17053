/*
 * Uploads one image, passed in as WorkManager input, as a multipart POST, then turns the server's
 * JSON reply into a notification. doWork reads image_uri and file_name and builds the base URL
 * from AppPreferences.serverUrl. It reads the whole image into memory, writes it as one file part,
 * and reads the response. A 2xx reply is parsed and handed, with the base URL, to
 * NotificationHelper. A non-2xx reply ends in failure, and an IOException anywhere in the try,
 * including opening the image, returns retry so WorkManager runs it again.
 */
package com.elderex.meowjot.worker

import android.content.Context
import androidx.core.net.toUri
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elderex.meowjot.util.AppPreferences
import com.elderex.meowjot.util.NotificationHelper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one slip image to the server's /api/slips and notifies what the server recorded.
 * An I/O error retries; any other non-2xx answer fails.
 */
class UploadSlipWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Without an image URI there is nothing to send, and failure keeps WorkManager from
        // retrying it.
        val imageUri = inputData.getString("image_uri") ?: return Result.failure()
        val fileName = inputData.getString("file_name") ?: "slip.jpg"
        val configured = AppPreferences(applicationContext).serverUrl.trim()
        val serverUrl = if (!configured.startsWith("http://") && !configured.startsWith("https://")) {
            "http://$configured"
        } else {
            configured
        }
        return try {
            val resolver = applicationContext.contentResolver
            val uri = imageUri.toUri()
            // A null stream from the resolver becomes an IOException, so an image that cannot be
            // opened is retried rather than failed.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot open $imageUri")
            // The boundary must not occur inside the image bytes, and the nanoTime suffix makes
            // each request's boundary differ.
            val boundary = "MeowJot${System.nanoTime()}"
            val connection = URL("${serverUrl.trimEnd('/')}/api/slips").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: ${resolver.getType(uri) ?: "image/jpeg"}\r\n\r\n").toByteArray())
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Reading responseCode completes the request. A 4xx or 5xx answer fails without retry,
            // so a refused slip is not posted again.
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return Result.failure()
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // optString and optDouble fall back to empty text and 0.0 when the reply omits a
            // field.
            NotificationHelper(applicationContext).showSlipRecordedNotification(
                json.optString("receiver_name"),
                json.optDouble("amount", 0.0),
                json.optString("category"),
                json.optString("bank"),
                json.optBoolean("is_duplicate"),
                serverUrl
            )
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
