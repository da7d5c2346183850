package com.drabeza.faster.sdk

import com.drabeza.faster.sdk.util.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's coroutine dispatchers and its process-wide scope; instances share the companion's.
 */
class FasterCoroutines {
    val dispatcherProvider: DispatcherProvider get() = Companion.dispatcherProvider
    val scope: CoroutineScope get() = Companion.scope

    companion object {
        val dispatcherProvider = DispatcherProvider()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
