/*
 * Picks a storage folder for Unity on a background thread, choosing among the app's external files
 * directory and known removable-card mount points the one with the most free bytes. The choice is
 * kept in externalPath and sent back to a Unity callback. Card folders are only scanned when
 * write-external-storage permission is held. The permission calls delegate to PermissionsPlugin,
 * whose result returns through onPermission.
 */
package com.drabeza.playkids.pkxd.plugins.faster

import android.Manifest
import android.os.Environment
import android.os.StatFs
import android.util.Log
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.drabeza.playkids.pkxd.interfaces.IPermissionCallback
import com.drabeza.playkids.pkxd.plugins.UnityPlugin
import com.drabeza.playkids.pkxd.plugins.permission.PermissionsPlugin
import org.apache.commons.lang3.StringUtils
import java.io.File

object StoragePlugin : UnityPlugin(), IPermissionCallback {
    /**
     * Null until updatePath finishes; the worker thread writes it and other callers read it.
     */
    var externalPath: String? = null
        private set

    private const val REQUEST_CODE = 1

    private fun getInternalPath(): String = Environment.getDataDirectory().path

    /**
     * Each entry is read as a parent directory plus a final folder name to look for inside it.
     */
    private val PATH_LIST = arrayOf(
        "/storage/sdcard1",
        "/storage/extsdcard",
        "/storage/sdcard0/external_sdcard",
        "/mnt/extsdcard",
        "/mnt/sdcard/external_sd",
        "/mnt/external_sd",
        "/mnt/media_rw/sdcard1",
        "/removable/microsd",
        "/mnt/emmc",
        "/storage/external_SD",
        "/storage/ext_sd",
        "/storage/removable/sdcard1",
        "/data/sdext",
        "/data/sdext2",
        "/data/sdext3",
        "/data/sdext4"
    )

    /**
     * Measures the total size of the volume holding externalPath, so it depends on updatePath
     * having run; any failure, such as a null path, yields 0.
     */
    private fun getTotalSpace(): Long {
        return try {
            val stat = StatFs(externalPath)
            stat.blockCountLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.w("StoragePlugin", "Get Total Space failed!", e)
            0L
        }
    }

    private fun getExternalStoragePathFromBiggestFreeMemory(): String {
        // Starting at -1 lets a path reporting 0 free bytes still be chosen over nothing.
        var maxSpace = (-1).toLong()
        var finalPath = ""

        try {
            val storagePaths = mutableListOf<String>()

            // The app-specific directory is added first, so with equal free space it beats any
            // card because the comparison below is strict.
            storagePaths.add(Activity!!.getExternalFilesDir(null)!!.path)
            if (checkPermission()) {
                getRemovableCardPaths(storagePaths)
            }

            for (path in storagePaths) {
                if (StringUtils.isNotEmpty(path)) {
                    val freeSpace = getFreeSpace(path)
                    if (freeSpace > maxSpace) {
                        maxSpace = freeSpace
                        finalPath = path
                    }
                }
            }
        } catch (e: Exception) {
            // On failure the best path found so far is returned, which may still be empty.
            Log.w("StoragePlugin", "Get External Storage Path From Biggest Free Memory failed!", e)
        }
        return finalPath
    }

    fun updatePath(callbackObjectName: String, callbackSuccessMethodName: String) {
        // StatFs and directory listing touch the disk, so they run off the caller's thread; the
        // callback fires from this worker thread.
        Thread {
            externalPath = getExternalStoragePathFromBiggestFreeMemory()

            UnityPlayerActivity.sendMessageToUnity(
                callbackObjectName,
                callbackSuccessMethodName,
                externalPath
            )
        }.start()
    }

    fun isInternalPath(path: String?): Boolean {
        // A null path counts as not internal.
        return path?.startsWith(getInternalPath()) ?: false
    }

    fun getFreeSpace(path: String): Long {
        return try {
            val stat = StatFs(path)
            // Bytes free to this app, not the volume's total size.
            stat.availableBytes
        } catch (e: Exception) {
            Log.w("StoragePlugin", "Get FreeSpace failed: $path", e)
            0L
        }
    }

    fun checkPermission(): Boolean {
        return PermissionsPlugin.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requestPermission() {
        PermissionsPlugin.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE, this)
    }

    override fun onPermission(granted: Boolean) {
        // The result always goes to the fixed ApplicationStartup object as the text "true" or
        // "false".
        UnityPlayerActivity.sendMessageToUnity("ApplicationStartup", "OnSDPermissionChecked", if (granted) "true" else "false")
    }

    fun shouldShowRationaleDialog(): Boolean {
        return PermissionsPlugin.shouldShowRationaleDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun getRemovableCardPaths(result: MutableList<String>) {
        for (pathName in PATH_LIST) {
            // For "/storage/sdcard1" this gives parent "/storage" and name "sdcard1".
            val index = pathName.lastIndexOf('/')
            val path = pathName.substring(0, index)
            val name = pathName.substring(index + 1)
            val root = File(path)

            if (root.isDirectory) {
                val listFiles = root.listFiles()
                if (listFiles != null) {
                    for (file in listFiles) {
                        if (file != null) {
                            // Names are lowercased before comparing, so a folder called "SDCARD1"
                            // matches "sdcard1".
                            val nameFile = file.name.lowercase()
                            // Only writable directories are kept, since a read-only mount cannot
                            // store data.
                            if (nameFile == name.lowercase() && file.isDirectory && file.canWrite()) {
                                val fullPathDir = file.path
                                result.add(fullPathDir)
                            }
                        }
                    }
                }
            }
        }
    }
}
