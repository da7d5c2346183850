/*
 * Opens a user session from the stored auth token by calling UserSessionService on the
 * single-threaded account dispatcher. The new session becomes that service's current one, and
 * catching returns the outcome as a FasterResult.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.model.UserSession
import com.drabeza.faster.sdk.account.service.AccountService
import com.drabeza.faster.sdk.account.service.UserSessionService
import com.drabeza.faster.sdk.util.FasterResult
import com.drabeza.faster.sdk.util.catching
import kotlinx.coroutines.withContext

class FasterUserSession(private val userSessionService: UserSessionService) {

    suspend fun create(): FasterResult<Throwable, UserSession> =
        withContext(AccountService.fasterCoroutineContext) {
            catching { userSessionService.create() }
        }
}
