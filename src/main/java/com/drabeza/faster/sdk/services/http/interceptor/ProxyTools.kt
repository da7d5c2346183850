package com.drabeza.faster.sdk.services.http.interceptor

/**
 * Names found in the certificate issuer of intercepting proxies.
 */
internal val proxyTools: List<String> = listOf("Charles Proxy", "PortSwigger", "mitmproxy", "Fiddler", "HTTP Toolkit")
