/*
 * Links an identity provider credential to the current user. The CredentialService call runs on
 * the single-threaded account dispatcher, so it waits behind other account calls, and catching
 * turns its outcome into a FasterResult.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.request.model.response.LinkCredentialResponseBody
import com.drabeza.faster.sdk.account.service.AccountService
import com.drabeza.faster.sdk.account.service.CredentialService
import com.drabeza.faster.sdk.util.FasterResult
import com.drabeza.faster.sdk.util.catching
import kotlinx.coroutines.withContext

class FasterCredential(private val credentialService: CredentialService) {

    suspend fun link(
        identityProvider: IdentityProvider,
        type: CredentialType,
        token: String,
    ): FasterResult<Throwable, LinkCredentialResponseBody> =
        withContext(AccountService.fasterCoroutineContext) {
            // CredentialService throws when no user session has been opened or when the account
            // server answers with a non-2xx status.
            catching { credentialService.link(identityProvider, type, token) }
        }
}
