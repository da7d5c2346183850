/*
 * Holds the persistent device identity and its cached DeviceData. On construction it looks for an
 * existing ID across four storage types and creates one with IdGenerator only if none is found. It
 * then writes the ID back to every store, so any surviving copy repopulates the others. DeviceData
 * is kept as JSON in internal storage.
 */
package com.drabeza.faster.sdk.analytics.persistence

import android.content.Context
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.service.IdGenerator
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.services.storage.Storage
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.UUID

internal class DeviceStore(
    private val context: Context,
    private val storage: StorageService,
    moshi: Moshi
) {
    private val deviceJsonAdapter: JsonAdapter<DeviceData> = moshi.adapter(DeviceData::class.java)
    private val internalStorage: Storage<String> = storage.take(StorageType.INTERNAL)

    val id: UUID
    /**
     * True only when no store held a non-empty ID at construction.
     */
    val isNewInstall: Boolean
    var data: DeviceData? = null
        set(value) {
            // Assigning null deletes the stored JSON instead of writing it, so storage mirrors the
            // in-memory value.
            field = value
            value?.run {
                internalStorage.put(DEVICE_DATA_KEY, deviceJsonAdapter.toJson(this))
            } ?: internalStorage.remove(DEVICE_DATA_KEY)
        }

    init {
        retrieveStoredDeviceId(storage, context).let { previousId ->
            id = previousId ?: IdGenerator.generate(context)
            storeDeviceId(id, storage, context)
            isNewInstall = previousId == null
        }
        // This assignment goes through the setter, so valid stored JSON is written back and
        // missing or unreadable JSON is removed.
        data = getDeviceDataFromInternalStorage()
        FasterAnalyticsLogger.config("Service loaded: Device")
    }

    /**
     * A missing key makes the !! throw. runCatching turns that, and any parse error, into a logged
     * error and a null result.
     */
    private fun getDeviceDataFromInternalStorage(): DeviceData? =
        runCatching { deviceJsonAdapter.fromJson(internalStorage[DEVICE_DATA_KEY]!!) }
            .onFailure { FasterAnalyticsLogger.error("Error while parsing DeviceData json...", it) }
            .getOrNull()

    fun getDevice(): Device? = data?.let { Device(id, it, isNewInstall) }

    companion object {

        private const val DEVICE_ID_KEY = "faster_device_id"
        private const val DEVICE_DATA_KEY = "faster_device_data"

        /**
         * The backup key embeds the androidId value, so the backup entry is found again only when
         * that value matches.
         */
        private fun cloudDeviceIdKey(context: Context) = "${DEVICE_ID_KEY}_${context.androidId()}"

        /**
         * Uses the first non-empty value in the order SHARED, INTERNAL, EXTERNAL, BACKUP. For
         * example, an ID present only in EXTERNAL is still reused.
         */
        fun retrieveStoredDeviceId(storage: StorageService, context: Context): UUID? =
            (storage.take(StorageType.SHARED)
                .getIfNotEmpty(DEVICE_ID_KEY)
                ?: storage.take(StorageType.INTERNAL)
                    .getIfNotEmpty(DEVICE_ID_KEY)
                ?: storage.take(StorageType.EXTERNAL)
                    .getIfNotEmpty(DEVICE_ID_KEY)
                ?: storage.take(StorageType.BACKUP)
                    .getIfNotEmpty(cloudDeviceIdKey(context)))?.let { UUID.fromString(it) }

        /**
         * Empty strings count as absent, so the lookup falls through to the next store.
         */
        private fun Storage<String>.getIfNotEmpty(key: String) = get(key)?.takeIf { it.isNotEmpty() }

        private fun storeDeviceId(deviceId: UUID, storageService: StorageService, context: Context) {
            deviceId.toString().let {
                storageService.take(StorageType.SHARED).put(DEVICE_ID_KEY, it)
                storageService.take(StorageType.INTERNAL).put(DEVICE_ID_KEY, it)
                storageService.take(StorageType.EXTERNAL).put(DEVICE_ID_KEY, it)
                storageService.take(StorageType.BACKUP).put(cloudDeviceIdKey(context), it)
            }
        }
    }
}
