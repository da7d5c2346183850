package com.drabeza.faster.sdk

object FasterConfiguration {
    /**
     * In debug mode the certificate check of the SSL handshake interceptor is skipped.
     */
    fun isDebugMode(): Boolean = false
}
