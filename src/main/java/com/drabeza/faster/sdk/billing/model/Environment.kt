package com.drabeza.faster.sdk.billing.model

/**
 * Billing environment of the product; read by name from the manifest meta-data.
 */
enum class Environment {
    SANDBOX,
    PRODUCTION,
}
