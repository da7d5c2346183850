package com.drabeza.faster.sdk.billing.model

/**
 * Key of an entity on the billing server: the product it belongs to, the environment and the
 * entity's id on the billing platform.
 */
data class EntityKey<T>(
    val productId: String,
    val environment: Environment,
    val billingPlatformEntityId: T,
)
