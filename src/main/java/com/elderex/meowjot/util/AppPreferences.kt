/*
 * Wraps one private SharedPreferences file holding the service switch, server address, watched
 * folder names, custom folder URIs and the last image id, each read with a fallback when absent.
 * Setters write with apply(), so the value changes in memory at once and is saved to disk in the
 * background.
 */
package com.elderex.meowjot.util

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("meowjot_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so the service counts as enabled until something turns it off.
     */
    var isServiceEnabled: Boolean
        get() = prefs.getBoolean(KEY_SERVICE_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SERVICE_ENABLED, value).apply()

    var serverUrl: String
        get() {
            // The elvis fallback covers a stored null, so callers always get a non-null string.
            val current = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
            // Automatic migration: replace outdated server addresses with the default one
            if (current.contains("100.116.222.1") || current == "https://legacy-server.example" || current == "http://legacy-server.example") {
                // Reading an outdated address overwrites it with the default, so later reads
                // return the default without taking this branch again.
                prefs.edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
                return DEFAULT_SERVER_URL
            }
            return current
        }
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trim()).apply()

    /**
     * Falls back to DEFAULT_FOLDERS only when no set was ever saved; a saved empty set is returned
     * as it is.
     */
    var monitoredFolders: Set<String>
        get() = prefs.getStringSet(KEY_MONITORED_FOLDERS, DEFAULT_FOLDERS) ?: DEFAULT_FOLDERS
        set(value) = prefs.edit().putStringSet(KEY_MONITORED_FOLDERS, value).apply()

    /**
     * 0 means no id has been stored yet.
     */
    var lastImageId: Long
        get() = prefs.getLong(KEY_LAST_IMAGE_ID, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_IMAGE_ID, value).apply()

    var customFolderUris: Set<String>
        get() = prefs.getStringSet("custom_folder_uris", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("custom_folder_uris", value).apply()

    companion object {
        private const val KEY_SERVICE_ENABLED = "service_enabled"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_MONITORED_FOLDERS = "monitored_folders"
        private const val KEY_LAST_IMAGE_ID = "last_image_id"
        const val DEFAULT_SERVER_URL = "https://slip-server.example"
        
        val DEFAULT_FOLDERS = setOf(
            "Pictures",
            "K PLUS",
            "Krungthai NEXT",
            "KTC Mobile",
            "ttb touch",
            "PaoTang",
            "Krungsri",
            "SCB EASY",
            "Bangkok Bank",
            "TrueMoney",
            "MyMo",
            "BAAC"
        )
    }
}
