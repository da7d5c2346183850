/*
 * Last-resort ID source that generates a device ID locally and reports it through the listener.
 */
package com.drabeza.faster.sdk.analytics.cloud

import android.content.Context
import com.drabeza.faster.sdk.analytics.service.IdGenerator
import com.drabeza.faster.sdk.util.sanitize

internal class GeneratorCloudIdProvider : CloudIdProvider() {
    /**
     * Calls onSuccess with the sanitized ID. If sanitize yields null, it calls onFail and returns
     * null.
     */
    override fun getId(context: Context, listenerCloud: CloudIdProvider.CloudIdListener?): String? =
        IdGenerator.generate(context).toString().sanitize()?.let {
            listenerCloud?.onSuccess(it)
            it
        } ?: listenerCloud?.onFail().let { null }
}
