package com.elderex.meowjot.observer

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.MediaStore
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.elderex.meowjot.util.AppPreferences
import com.elderex.meowjot.worker.UploadSlipWorker

/**
 * Watches MediaStore's images and queues an upload for each new one in a monitored folder.
 */
class SlipContentObserver(private val context: Context, handler: Handler) : ContentObserver(handler) {

    private val prefs = AppPreferences(context)

    companion object {
        private val IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // Bank apps' album names first, then words of a slip folder that names no bank.
        private val FOLDER_KEYWORDS = listOf(
            "kplus", "k plus", "kbank", "kasikorn", "krungthai", "ktb", "ktc", "ttb", "tmb", "thanachart",
            "paotang", "pao tang", "krungsri", "scb", "bualuang", "bangkok bank", "truemoney", "true money",
            "mymo", "gsb", "baac", "a-mobile", "slip", "สลิป", "bank", "ธนาคาร", "transfer", "โอนเงิน"
        )
    }

    override fun onChange(selfChange: Boolean) {
        checkForNewSlips()
    }

    /**
     * Queues the images newer than lastImageId (all of them with scanAll) whose folder is monitored,
     * and returns how many. The first check with lastImageId 0 only stores the newest id.
     */
    fun checkForNewSlips(scanAll: Boolean = false): Int {
        val lastId = prefs.lastImageId
        val onlyMarkNewest = lastId == 0L && !scanAll
        val folders = prefs.monitoredFolders
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        val selection = if (scanAll) null else "${MediaStore.Images.Media._ID} > ?"
        val args = if (scanAll) null else arrayOf(lastId.toString())
        var newestId = lastId
        var queued = 0
        context.contentResolver.query(IMAGES_URI, projection, selection, args, "${MediaStore.Images.Media._ID} ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                newestId = maxOf(newestId, id)
                if (onlyMarkNewest || cursor.getString(2) !in folders) continue
                val inputData = workDataOf(
                    "image_uri" to ContentUris.withAppendedId(IMAGES_URI, id).toString(),
                    "file_name" to (cursor.getString(1) ?: "slip_$id.jpg")
                )
                WorkManager.getInstance(context).enqueue(
                    OneTimeWorkRequestBuilder<UploadSlipWorker>().setInputData(inputData).build()
                )
                queued++
            }
        }
        if (newestId > lastId) prefs.lastImageId = newestId
        return queued
    }

    /**
     * The image folders whose names hold a bank or slip keyword, each with the keyword it matched.
     */
    fun detectFinancialFolders(): List<Pair<String, String>> {
        val found = linkedMapOf<String, String>()
        context.contentResolver.query(IMAGES_URI, arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val bucket = cursor.getString(0) ?: continue
                val name = bucket.lowercase().replace("_", " ")
                if (bucket !in found) FOLDER_KEYWORDS.firstOrNull { name.contains(it) }?.let { found[bucket] = it }
            }
        }
        return found.toList()
    }
}
