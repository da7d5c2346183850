package com.drabeza.playkids.pkcore.billing.faster.data

/**
 * The purchases sent to the game as {"purchases":[…]}.
 */
class FasterPluginQueryPurchases {
    val purchases: MutableList<FasterPluginPurchase> = mutableListOf()
}
