/*
 * Enumerates purchase kinds by string code; only consumable in-app items need consuming, and an
 * unknown code looks up as null.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku

enum class SkuType(val code: String) {
    IN_APP_CONSUMABLE("IN_APP_CONSUMABLE"),
    IN_APP_NON_CONSUMABLE("IN_APP_NON_CONSUMABLE"),
    SUBSCRIPTION("SUBSCRIPTION");

    fun shouldBeConsumed(): Boolean {
        return this == IN_APP_CONSUMABLE
    }

    companion object {
        fun findByCode(code: String) = values()
                .firstOrNull { it.code == code }
    }
}
