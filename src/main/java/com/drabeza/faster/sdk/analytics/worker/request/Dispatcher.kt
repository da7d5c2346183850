package com.drabeza.faster.sdk.analytics.worker.request

/**
 * Single-method interface, so a lambda can be passed as a Dispatcher.
 */
fun interface Dispatcher<T> {
    suspend fun handle(elements: List<T>)
}
