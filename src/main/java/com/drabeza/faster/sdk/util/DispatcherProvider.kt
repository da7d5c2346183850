package com.drabeza.faster.sdk.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class DispatcherProvider {
    /**
     * A fresh context with its own Job each call, so cancelling it once NTP is set up ends only
     * that work.
     */
    open fun trueTimeContext(): CoroutineContext = Dispatchers.IO + Job()

    open fun analyticsDispatcher(): CoroutineDispatcher = Dispatchers.IO

    open fun subscriberDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
