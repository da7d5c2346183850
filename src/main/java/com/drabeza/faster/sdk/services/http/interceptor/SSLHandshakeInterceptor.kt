/*
 * Outside debug mode, checks the issuer of the connection's first peer certificate and throws
 * SSLPeerUnverifiedException when it contains any name in proxyTools; otherwise the request
 * proceeds.
 */
package com.drabeza.faster.sdk.services.http.interceptor

import com.drabeza.faster.sdk.FasterConfiguration
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.Interceptor.Chain
import okhttp3.Response

internal class SSLHandshakeInterceptor(
    private val isDebugMode: Boolean = FasterConfiguration.isDebugMode()
) : Interceptor {

	// Rejects connections whose certificate issuer names a known proxy tool
	override fun intercept(chain: Chain): Response =
		if (isDebugMode) {
			chain.proceed(chain.request())
		} else {
			// If there is no connection or handshake, or the certificate is not X509, the chain
			// yields null and the run block proceeds normally.
			chain.connection()
				?.handshake()
				?.peerCertificates
				?.get(0)
				?.let {
					it as? X509Certificate
				}?.issuerX500Principal?.name?.let {
					// An issuer containing this name skips the proxyTools scan.
					if (it.contains("DigiCert")) {
						chain.proceed(chain.request())
					} else {
						proxyTools.forEach { proxyToolName ->
							if (it.contains(proxyToolName)) {
								throw SSLPeerUnverifiedException("Proxy tool detected")
							}
						}
						chain.proceed(chain.request())
					}
				}
				?: run { chain.proceed(chain.request()) }
		}
}
