package com.drabeza.faster.sdk.util

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okio.Buffer

/**
 * Request signature: HMAC-SHA256, keyed with the secret (joined with the logo's secret when
 * given), over the method, the path with its query and the SHA-256 of the body bytes. An empty
 * secret throws.
 */
object Authentication {
    fun sign(request: okhttp3.Request, secret: String, imageSecret: String? = null): String {
        val body = Buffer().also { request.body?.writeTo(it) }.readByteArray()
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val content = "${request.method}\n${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" } ?: ""}\n$bodyHash"
        val key = secret + (imageSecret ?: "")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(content.toByteArray()))
    }
}
