/*
 * Wraps one SharedPreferences file and a single shared Editor. init must run before any other
 * method. The put methods stage values on that editor until apply() writes them asynchronously.
 * The Immediately variants commit synchronously, which also writes anything staged earlier.
 */
package com.ixmeto.xs_webview_plugin.util

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    /**
     * The "flutter." key prefix and the file name match the storage used by Flutter's
     * shared_preferences plugin, so Dart code can read this value.
     */
    const val KEY_PUSH_CLIENT_ID = "flutter.key_push_client_id"

    private const val PREFERENCE_NAME = "FlutterSharedPreferences"
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, "")
    }

    fun putString(key: String, value: String?) {
        editor.putString(key, value)
    }

    fun putStringImmediately(key: String, value: String?) {
        editor.putString(key, value).commit()
    }

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    fun putIntImmediately(key: String, value: Int) {
        editor.putInt(key, value).commit()
    }

    fun getInt(key: String): Int {
        // A missing key returns 0.
        return sharedPreferences.getInt(key, 0)
    }

    fun apply() {
        editor.apply()
    }
}
