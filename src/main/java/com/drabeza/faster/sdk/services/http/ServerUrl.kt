package com.drabeza.faster.sdk.services.http

import android.content.Context
import com.drabeza.faster.sdk.extensions.metadata

/**
 * Setting that points every Faster base URL (collector, billing, account, logo) at one server,
 * e.g. the local stand-in: the system property `faster.sdk.server_url` or the manifest meta-data
 * `com.drabeza.faster.sdk.server_url`. Without it the code's own hosts are used.
 */
object ServerUrl {
    const val PROPERTY = "faster.sdk.server_url"
    const val METADATA = "com.drabeza.faster.sdk.server_url"

    @Volatile
    private var fromManifest: String? = null

    fun load(context: Context) {
        fromManifest = context.metadata(METADATA)
    }

    fun resolve(baseUrl: String): String =
        (System.getProperty(PROPERTY) ?: fromManifest)?.let { if (it.endsWith("/")) it else "$it/" } ?: baseUrl
}
