/*
 * Exposes suspend calls that create an auth session, either by email and password or by provider
 * token, and that read, store and clear the session token. Each call switches to
 * AccountService.fasterCoroutineContext, delegates to AuthSessionService and wraps the outcome in
 * FasterResult, so callers get a value or the caught Throwable rather than an exception. Both
 * create overloads convert the service response with toAuthSession before returning.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.model.AuthSession
import com.drabeza.faster.sdk.account.request.model.request.CreateAuthSessionWithEmailRequest
import com.drabeza.faster.sdk.account.request.model.request.CreateAuthSessionWithTokenRequest
import com.drabeza.faster.sdk.account.service.AccountService
import com.drabeza.faster.sdk.account.service.AuthSessionService
import com.drabeza.faster.sdk.util.FasterResult
import kotlinx.coroutines.withContext

class FasterAuthSession(private val authSessionService: AuthSessionService) {

    /**
     * Email overload: named arguments fill CreateAuthSessionWithEmailRequest, and a failure in the
     * service call or in toAuthSession becomes an exception result.
     */
    suspend fun create(
        identityProvider: IdentityProvider,
        email: String,
        password: String,
    ): FasterResult<Throwable, AuthSession> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                FasterResult.value(
                    authSessionService.create(
                        CreateAuthSessionWithEmailRequest(
                            identityProvider = identityProvider,
                            email = email,
                            password = password
                        )
                    ).toAuthSession()
                )
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }

    /**
     * Token overload: the arguments are passed by position, so the request's parameter order must
     * stay identityProvider, type, token.
     */
    suspend fun create(
        identityProvider: IdentityProvider,
        type: CredentialType,
        token: String,
    ): FasterResult<Throwable, AuthSession> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                FasterResult.value(
                    authSessionService.create(
                        CreateAuthSessionWithTokenRequest(
                            identityProvider,
                            type,
                            token
                        )
                    ).toAuthSession()
                )
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }

    /**
     * Returns whatever token the service currently holds; the token is not checked here.
     */
    suspend fun getToken(): FasterResult<Throwable, String> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                FasterResult.value(authSessionService.getToken())
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }

    /**
     * The service returns Unit, so a success result carries no data; only the exception case tells
     * the caller anything.
     */
    suspend fun setToken(token: String): FasterResult<Throwable, Unit> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                FasterResult.value(authSessionService.setToken(token))
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }

    /**
     * Same Unit wrapping as setToken; the token is cleared through the service.
     */
    suspend fun removeToken(): FasterResult<Throwable, Unit> {
        return withContext(AccountService.fasterCoroutineContext) {
            try {
                FasterResult.value(authSessionService.removeToken())
            } catch (t: Throwable) {
                FasterResult.exception(t)
            }
        }
    }
}
