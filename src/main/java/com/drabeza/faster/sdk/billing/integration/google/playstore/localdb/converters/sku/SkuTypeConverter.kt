/*
 * Stores an SkuType by its code; reading a code with no matching type throws
 * IllegalArgumentException naming that code.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.sku

import androidx.room.TypeConverter
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType

object SkuTypeConverter {
    @JvmStatic
    @TypeConverter
    fun toString(skuType: SkuType): String = skuType.code

    @JvmStatic
    @TypeConverter
    fun toSkuType(code: String): SkuType = requireNotNull(SkuType.findByCode(code)) { "Unknown sku type $code" }
}
