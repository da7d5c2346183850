package com.drabeza.faster.sdk

object FasterConfiguration {
    /**
     * In debug mode the certificate check of the SSL handshake interceptor is skipped.
     */
    @Volatile
    var debugMode: Boolean = false

    fun isDebugMode(): Boolean = debugMode
}
