package com.drabeza.faster.sdk.util

import kotlin.coroutines.cancellation.CancellationException

/**
 * Either a value or an exception, as returned by the SDK's public calls.
 */
sealed class FasterResult<out E, out V> {
    class Value<out V>(val value: V) : FasterResult<Nothing, V>()
    class Failure<out E>(val exception: E) : FasterResult<E, Nothing>()

    inline fun <R> fold(onReturn: (V) -> R, onException: (E) -> R): R = when (this) {
        is Value -> onReturn(value)
        is Failure -> onException(exception)
    }

    companion object {
        fun <V> value(value: V): FasterResult<Nothing, V> = Value(value)
        fun <E> exception(exception: E): FasterResult<E, Nothing> = Failure(exception)
    }
}

inline fun <E, R, V : R> FasterResult<E, V>.getOrElse(onException: (E) -> R): R = fold({ it }, onException)

fun <E : Throwable, V> FasterResult<E, V>.getOrThrow(): V = fold({ it }, { throw it })

/**
 * Runs [block] (inline, so it may call suspend functions) and wraps its result or exception.
 */
inline fun <V> catching(block: () -> V): FasterResult<Throwable, V> = try {
    FasterResult.value(block())
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (throwable: Throwable) {
    FasterResult.exception(throwable)
}
