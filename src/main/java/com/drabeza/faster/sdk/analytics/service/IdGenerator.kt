/*
 * Produces the device UUID, which is deterministic when two device identifiers are usable and
 * random otherwise.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.drmId
import java.nio.charset.Charset
import java.util.UUID

internal object IdGenerator {

    internal fun generate(context: Context): UUID {

        val vendorId = context.androidId()?.takeIf { isDeviceIdValid(it) }
        val antiCollisionId = (context.advertisingId()?.takeIf { isDeviceIdValid(it) } ?: drmId())

        // Both parts are required. If either is null, the result is a new random UUID on every
        // call.
        return if (vendorId != null && antiCollisionId != null) {
            generateIdDerivedFrom(vendorId, antiCollisionId)
        } else {
            UUID.randomUUID()
        }
    }

    /**
     * An ID is valid when it has a character other than '0' and '-'. "0000-0000" and null both
     * fail.
     */
    private fun isDeviceIdValid(deviceId: String?) =
        (deviceId?.filter { it != '0' && it != '-' }
            ?.length ?: 0) > 0

    private fun generateIdDerivedFrom(vendorId: String, antiCollisionId: String): UUID {
        val name = "$vendorId-$antiCollisionId"
        // A name-based UUID, so the same pair of IDs always yields the same UUID.
        return UUID.nameUUIDFromBytes(
            name.toByteArray(charset("utf-8"))
        )
    }
}
