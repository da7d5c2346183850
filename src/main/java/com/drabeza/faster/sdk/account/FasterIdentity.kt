/*
 * Holds an IdentityService privately and exposes no operations of its own.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.service.IdentityService

class FasterIdentity(private val identityService: IdentityService)
