/*
 * Runs sign-out on the SDK's shared coroutine context and returns either the response body or the
 * caught Throwable as a FasterResult.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.request.model.response.AuthSignOutResponseBody
import com.drabeza.faster.sdk.account.service.AccountService
import com.drabeza.faster.sdk.account.service.AuthService
import com.drabeza.faster.sdk.util.FasterResult
import kotlinx.coroutines.withContext

class FasterAuth(private val authService: AuthService) {

    suspend fun signOut(): FasterResult<Throwable, AuthSignOutResponseBody> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                // Any Throwable from the service becomes an exception result instead of
                // propagating.
                FasterResult.value(authService.signOut())
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }
}
