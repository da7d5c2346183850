/*
 * Stores UUIDs as their canonical text; reading malformed text throws from UUID.fromString.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters

import androidx.room.TypeConverter
import java.util.UUID

object UUIDTypeConverter {
    @JvmStatic
    @TypeConverter
    fun toString(uuid: UUID): String = uuid.toString()

    @JvmStatic
    @TypeConverter
    fun fromString(text: String): UUID = UUID.fromString(text)
}
