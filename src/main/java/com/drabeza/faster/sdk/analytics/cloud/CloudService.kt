package com.drabeza.faster.sdk.analytics.cloud

import android.content.Context
import com.drabeza.faster.sdk.analytics.FeatureConfiguration
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType

/**
 * The cloud id: kept in backup storage so it survives reinstalls, and made by the provider chain
 * the first time. Null when cloud id backup is not allowed.
 */
internal class CloudService(
    private val context: Context,
    private val featureConfiguration: FeatureConfiguration,
    private val storageService: StorageService
) {
    private val provider: CloudIdProvider = GeneratorCloudIdProvider()

    val cloudId: String? by lazy {
        if (!featureConfiguration.allowCloudIdBackup) return@lazy null
        val backup = storageService.take(StorageType.BACKUP)
        backup[CLOUD_ID_KEY] ?: provider.getId(context, object : CloudIdProvider.CloudIdListener {
            override fun onSuccess(id: String) = backup.put(CLOUD_ID_KEY, id)
            override fun onFail() = Unit
        })
    }

    companion object {
        private const val CLOUD_ID_KEY = "faster_cloud_id"
    }
}
