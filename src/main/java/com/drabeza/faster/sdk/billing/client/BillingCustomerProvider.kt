package com.drabeza.faster.sdk.billing.client

import java.util.UUID

/**
 * Gives the billing SDK the id of the customer who buys.
 */
interface BillingCustomerProvider {
    fun retrieveCustomer(): UUID
}
