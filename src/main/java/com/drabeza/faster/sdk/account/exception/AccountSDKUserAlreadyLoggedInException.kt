/*
 * A Faster SDK exception that carries only a message, with no cause.
 */
package com.drabeza.faster.sdk.account.exception

import com.drabeza.faster.sdk.exception.FasterSDKException

class AccountSDKUserAlreadyLoggedInException(message: String) : FasterSDKException(message)
