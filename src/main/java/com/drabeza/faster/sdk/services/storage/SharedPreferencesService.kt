/*
 * Keeps string values in a private SharedPreferences file named by the constructor. get reads the
 * file directly, while put and remove edit it and call apply, so a change is visible to the next
 * get at once but is saved to disk later.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.util.Log

/**
 * Key/value storage in the app's private preferences file [PREFERENCES_NAME].
 */
class SharedPreferencesService(context: Context, name: String = PREFERENCES_NAME) : Storage<String> {

    companion object {
        const val PREFERENCES_NAME = "faster_sdk"
    }

    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Private preferences are always available.
     */
    val permission: Boolean = true

    init {
        Log.config("Service loaded: Shared Preferences Storage")
    }

    /**
     * A missing key yields null.
     */
    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, data: String) {
        preferences.edit().putString(key, data).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
