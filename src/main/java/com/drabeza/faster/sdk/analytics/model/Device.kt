/*
 * Models one device and app install as a data class of read-only properties. The secondary
 * constructor takes id and isNewInstall directly and copies each remaining property from the
 * DeviceData field of the same name.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

/**
 * Only the parameters without defaults must be passed. buildNumber is nullable but has no default,
 * so callers must always state it, even as null. The generated equals and copy cover every
 * parameter, properties included.
 */
data class Device(
    val id: UUID,
    val platform: String,
    val system: String,
    val systemVersion: String,
    val manufacturer: String? = null,
    val deviceModel: String? = null,
    val appVersion: String,
    val buildNumber: String?,
    val sdkVersion: String? = null,
    val vendorId: String? = null,
    val advertisingId: String? = null,
    val pushToken: String? = null,
    val cloudId: String? = null,
    val carrierId: String? = null,
    val timezone: String,
    val language: String,
    val isNewInstall: Boolean,
    val properties: Map<String, Any> = emptyMap(),
) {
    /**
     * Builds a device from the collected [data] under the given [id].
     */
    constructor(
        id: UUID,
        data: DeviceData,
        isNewInstall: Boolean,
    ) : this(
        id = id,
        platform = data.platform,
        system = data.system,
        systemVersion = data.systemVersion,
        manufacturer = data.manufacturer,
        deviceModel = data.deviceModel,
        appVersion = data.appVersion,
        buildNumber = data.buildNumber,
        sdkVersion = data.sdkVersion,
        vendorId = data.vendorId,
        advertisingId = data.advertisingId,
        pushToken = data.pushToken,
        cloudId = data.cloudId,
        carrierId = data.carrierId,
        timezone = data.timezone,
        language = data.language,
        isNewInstall = isNewInstall,
        properties = data.properties,
    )
}
