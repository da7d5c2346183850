/*
 * A String-keyed store of T; get is an operator, so storage[key] reads a value.
 */
package com.drabeza.faster.sdk.services.storage

interface Storage<T> {
    operator fun get(key: String): T?

    fun put(key: String, data: T)

    fun remove(key: String)
}
