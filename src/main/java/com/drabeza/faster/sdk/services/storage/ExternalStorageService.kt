/*
 * Stores string values as text files in a per-package folder under the public external storage
 * directory, treating each key as a relative file path. Read and write failures are logged and
 * swallowed, so get returns null and put has no visible effect.
 */
package com.drabeza.faster.sdk.services.storage

import android.Manifest
import android.content.Context
import android.os.Environment
import com.drabeza.faster.sdk.extensions.checkPermission
import com.drabeza.faster.sdk.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.io.readText
import kotlin.io.writeText

class ExternalStorageService(private val context: Context) : Storage<String> {

    companion object {
        const val FASTER_EXTERNAL_DIRECTORY = "Faster"
    }

    /**
     * Computed once at construction from both storage permissions and the mount state, and never
     * refreshed if either changes later.
     */
    val permission: Boolean = hasPermission()
    private val externalDirectory =
        Environment.getExternalStoragePublicDirectory(FASTER_EXTERNAL_DIRECTORY)
    /**
     * Every key resolves beneath this folder: the public Faster directory plus the package name.
     */
    private val applicationExternalDirectory = "$externalDirectory/${context.packageName}"

    init {
        Log.config("Service loaded: External Storage")
    }

    override fun get(key: String): String? =
        try {
            // Reads the whole file into one string. A missing file logs a warning and any other
            // exception logs an error, and both return null.
            File(applicationExternalDirectory, key).inputStream()
                .bufferedReader()
                .use { it.readText() }
        } catch (exception: FileNotFoundException) {
            Log.warn("File $applicationExternalDirectory/$key not found in external storage", exception)
            null
        } catch (exception: Exception) {
            Log.error("Error reading $applicationExternalDirectory/$key file on external storage", exception)
            null
        }

    override fun put(key: String, data: String) {
        try {
            val file = File(applicationExternalDirectory, key)
            // Creates any missing parent folders so the first write, or a key with subfolders, can
            // succeed. The result of mkdirs is ignored.
            file.parentFile.mkdirs()
            file.writeText(data)
        } catch (exception: IOException) {
            Log.error("Error while trying to write in $applicationExternalDirectory/$key file on external storage", exception)
        }
    }

    override fun remove(key: String) {
        // The delete result is ignored, so removing an absent key does nothing.
        File(applicationExternalDirectory, key).delete()
    }

    private fun hasPermission(): Boolean {
        return if (hasExternalStoragePermissions() && externalStorageIsMounted()) {
            Log.trace("Service: External Storage has permission to perform operations")
            true
        } else {
            Log.warn("Service: External Storage has NOT permission to perform operations")
            false
        }
    }

    private fun hasExternalStoragePermissions(): Boolean =
        context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun externalStorageIsMounted(): Boolean =
        Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}
