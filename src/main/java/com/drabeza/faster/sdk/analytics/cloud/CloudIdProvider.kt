/*
 * Chain of providers for obtaining a cloud ID. Each provider tries getId, and on failure hands the
 * same context and listener to nextProvider until one succeeds or the chain ends.
 */
package com.drabeza.faster.sdk.analytics.cloud

import android.content.Context
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger

internal abstract class CloudIdProvider(var nextProvider: CloudIdProvider? = null) {

    abstract fun getId(context: Context, listenerCloud: CloudIdListener?): String?

    // Delegates to the next provider in the chain; notifies failure only when the chain is exhausted
    internal fun next(context: Context, listenerCloud: CloudIdListener?): String? = nextProvider.let {
        if (it != null) {
            FasterAnalyticsLogger.debug("${javaClass.simpleName} failed, trying ${it.javaClass.simpleName}...")
            try {
                // If this provider throws, the search moves past it. A null it returns is passed
                // back without trying further providers.
                it.getId(context, listenerCloud)
            } catch (ex: Exception) {
                it.next(context, listenerCloud)
            }
        } else {
            listenerCloud?.onFail()
            null
        }
    }

    interface CloudIdListener {
        fun onSuccess(id: String)
        fun onFail()
    }
}
