package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.net.ConnectivityManager
import com.drabeza.faster.sdk.util.Log
import okhttp3.OkHttpClient

object FasterNetwork {
    @Suppress("DEPRECATION")
    fun hasNetworkConnectivity(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected ?: false
}

/**
 * TLS 1.2 is on by default from Android 5; the builder is returned as it is.
 */
object Tls12SocketFactory {
    fun enableTls12(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
}

/**
 * Nothing to install on the supported Android versions (TLS 1.2 is built in).
 */
fun installTlsSupportIfNeeded(context: Context) {
    Log.trace("TLS support: built in")
}
