/*
 * Stores an Environment as its constant name; renaming a constant breaks older rows, since valueOf
 * throws on names it does not know.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters

import androidx.room.TypeConverter
import com.drabeza.faster.sdk.billing.model.Environment

object EnvironmentTypeConverter {
    @JvmStatic
    @TypeConverter
    fun toString(environment: Environment): String = environment.name

    @JvmStatic
    @TypeConverter
    fun fromString(name: String): Environment = Environment.valueOf(name)
}
