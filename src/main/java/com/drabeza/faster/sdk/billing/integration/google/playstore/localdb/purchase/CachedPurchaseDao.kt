/*
 * Blocking queries on the stored purchases, each keyed by purchase token.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Blocking access to play_store_purchase; the generated CachedPurchaseDao_Impl is shipped.
 */
@Dao
interface CachedPurchaseDao {
    /**
     * REPLACE means that inserting an existing token overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(purchase: CachedPurchase)

    /**
     * An unknown token updates no rows and throws nothing.
     */
    @Query("UPDATE play_store_purchase SET acknowledged = 1 WHERE purchase_token = :purchaseToken")
    fun acknowledgePurchase(purchaseToken: String)

    @Query("SELECT * FROM play_store_purchase")
    fun getAll(): List<CachedPurchase>

    /**
     * Returns null when no row has this token.
     */
    @Query("SELECT * FROM play_store_purchase WHERE purchase_token = :purchaseToken")
    fun getByPurchaseToken(purchaseToken: String): CachedPurchase?
}
