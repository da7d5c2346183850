/*
 * The billing server's customer, identified by its UUID alone.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import java.util.UUID

data class Customer(
    val id: UUID,
)
