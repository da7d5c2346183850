/*
 * A Faster SDK exception for the Google Games provider; the cause is optional and stays null
 * unless one is given.
 */
package com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception

import com.drabeza.faster.sdk.exception.FasterSDKException

class GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException(message: String, cause: Throwable? = null) : FasterSDKException(message, cause)
