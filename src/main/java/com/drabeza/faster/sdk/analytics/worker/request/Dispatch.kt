package com.drabeza.faster.sdk.analytics.worker.request

/**
 * Single-method interface, so a lambda can be passed as a Dispatch.
 */
fun interface Dispatch<T> {
    fun handle(elements: List<T>)
}
