// Stand-in for Google Play Billing 7.x (com.android.billingclient:billing): the result of a call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}
