/*
 * Stores string values as text files in the app's private files directory, with each key a path
 * relative to it. Read and write errors are logged, and get returns null when they occur.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.io.readText
import kotlin.io.writeText

class InternalStorageService(private val context: Context) : Storage<String> {

    /**
     * Always true, because hasPermission performs no check.
     */
    val permission: Boolean = hasPermission()

    init {
        Log.config("Service loaded: Internal Storage")
    }

    override fun get(key: String): String? =
        try {
            File(context.filesDir, key).inputStream().bufferedReader().use { it.readText() }
        } catch (exception: FileNotFoundException) {
            Log.warn("File ${context.filesDir}/$key not found in internal storage", exception)
            null
        } catch (exception: Exception) {
            Log.error("Error while trying to read ${context.filesDir}/$key file on internal storage", exception)
            null
        }

    override fun put(key: String, data: String) {
        try {
            // Parent folders are not created here, so a key pointing into a missing subfolder
            // fails and the error is only logged.
            File(context.filesDir, key).writeText(data)
        } catch (exception: IOException) {
            Log.error("Error while writing to ${context.filesDir}/$key file on internal storage", exception)
        }
    }

    override fun remove(key: String) {
        File(context.filesDir, key).delete()
    }

    private fun hasPermission(): Boolean {
        Log.trace("Service: Internal Storage has permission to perform operations")
        return true
    }
}
