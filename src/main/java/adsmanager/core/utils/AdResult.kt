/*
 * The outcome of an ad load: the loaded value or the error it failed with.
 */
package adsmanager.core.utils

import adsmanager.core.api.AdError

sealed class AdResult<out T> {
    data class Success<out T>(val value: T) : AdResult<T>()
    data class Failure(val error: AdError) : AdResult<Nothing>()

    fun exceptionOrNull(): AdError? = (this as? Failure)?.error

    companion object {
        fun <T> success(value: T): AdResult<T> = Success(value)
        fun failure(error: AdError): AdResult<Nothing> = Failure(error)
    }
}
