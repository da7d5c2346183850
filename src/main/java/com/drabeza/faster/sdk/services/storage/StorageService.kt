/*
 * A process-wide singleton that picks a concrete string storage by type and passes get, put and
 * remove to it. The first getInstance builds all four backends. Every call then resolves its
 * backend again through a fallback chain.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context

class StorageService private constructor(context: Context) {

    companion object {
        private var instance: StorageService? = null

        /**
         * Synchronized so that only one instance is ever built. Later calls ignore their context
         * argument.
         */
        @Synchronized
        fun getInstance(context: Context): StorageService {
            instance = instance ?: StorageService(context)
            return instance!!
        }
    }

    private val internal = InternalStorageService(context)
    private val shared = SharedPreferencesService(context)
    private val external = ExternalStorageService(context)
    private val backup = BackupStorageService(context)

    /**
     * BACKUP uses backup if it is permitted, otherwise EXTERNAL. EXTERNAL always goes to INTERNAL.
     * INTERNAL falls through to SHARED only when it lacks permission. SHARED throws if
     * unavailable. Since internal.permission is true, EXTERNAL and INTERNAL both yield internal.
     */
    fun take(storageType: StorageType): Storage<String> =
        when (storageType) {
            StorageType.BACKUP -> if (backup.permission) backup else take(StorageType.EXTERNAL)

            StorageType.EXTERNAL -> take(StorageType.INTERNAL)

            StorageType.INTERNAL -> if (internal.permission) internal else take(StorageType.SHARED)

            StorageType.SHARED ->
                if (shared.permission) {
                    shared
                } else {
                    throw IllegalStateException("No available storage service")
                }
        }

    fun get(storageType: StorageType, key: String): String? = take(storageType).get(key)

    fun put(storageType: StorageType, key: String, data: String) {
        take(storageType).put(key, data)
    }

    fun remove(storageType: StorageType, key: String) {
        take(storageType).remove(key)
    }
}
