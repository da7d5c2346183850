/*
 * The Room database holding registered purchases in one table, with converters that store SKU
 * types, environments and UUIDs as text.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.EnvironmentTypeConverter
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.UUIDTypeConverter
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.sku.SkuTypeConverter
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchaseDao

/**
 * Purchases registered on the billing server, kept on the device. Room's generated
 * PlayStoreLocalDb_Impl is shipped with the sources.
 */
@Database(entities = [CachedPurchase::class], version = 1)
@TypeConverters(SkuTypeConverter::class, EnvironmentTypeConverter::class, UUIDTypeConverter::class)
abstract class PlayStoreLocalDb : RoomDatabase() {
    /**
     * Room generates the implementation of this DAO for the purchase table.
     */
    abstract fun purchaseDao(): CachedPurchaseDao

    companion object {
        /**
         * File name of the database; opening it under another name gives a separate, empty store.
         */
        const val DATABASE_NAME = "faster_play_store_purchases"
    }
}
