/*
 * Wires the billing manager once, at construction. The server side is an AcquisitionsClient over a
 * BillingRequestClient on the shared OkHttpClient instance. Purchases are cached in a Room
 * database, and the manager gets a new delegate manager. Of the entity key only
 * billingPlatformEntityId is used; productId and environment come from their own parameters.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.service

import android.content.Context
import androidx.room.Room
import com.drabeza.faster.sdk.billing.client.BillingAuthenticationTokenProvider
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.client.request.BillingRequestClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.PlayStoreBillingManager
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PlayStoreBillingDelegateManager
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.PlayStoreLocalDb
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.RetryPolicy
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.PlayStoreServer
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.client.AcquisitionsClient
import com.drabeza.faster.sdk.billing.model.EntityKey
import com.drabeza.faster.sdk.billing.model.Environment
import com.drabeza.faster.sdk.services.http.v2.OkHttpClient
import java.util.UUID

/**
 * Builds the billing manager and what it needs: the billing server client, the purchase cache and
 * the delegate manager.
 */
internal class FasterPlayStoreService(
    context: Context,
    retryPolicy: RetryPolicy,
    provider: BillingAuthenticationTokenProvider,
    customerProvider: BillingCustomerProvider,
    productId: String,
    environment: Environment,
    entityKey: EntityKey<UUID>,
) {
    /**
     * Built eagerly, so each FasterPlayStoreService gets its own Room instance and delegate
     * manager. Room is given the application context so the database does not keep an Activity
     * alive. Building the database does not open it; Room opens it on first access.
     */
    val billingManager = PlayStoreBillingManager(
        context = context,
        server = PlayStoreServer(
            acquisitionsClient = AcquisitionsClient(BillingRequestClient(OkHttpClient.getInstance(context))),
            billingPlatformId = entityKey.billingPlatformEntityId,
        ),
        playStoreDb = Room.databaseBuilder(context.applicationContext, PlayStoreLocalDb::class.java, PlayStoreLocalDb.DATABASE_NAME)
            .build(),
        delegateManager = PlayStoreBillingDelegateManager(),
        customerProvider = customerProvider,
        productId = productId,
        environment = environment,
        retryPolicy = retryPolicy,
    )
}
