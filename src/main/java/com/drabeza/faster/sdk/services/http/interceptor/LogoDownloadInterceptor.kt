/*
 * Handles requests flagged with a Logo-Required header by fetching an image through the
 * onSendRequest callback, decoding a secret from its pixels and re-signing the request with that
 * secret. Unflagged requests pass straight through, and each failure along the way is logged and
 * falls back to sending the request as it was.
 */
package com.drabeza.faster.sdk.services.http.interceptor

import android.graphics.BitmapFactory
import com.drabeza.faster.imagedecoder.Decoder
import com.drabeza.faster.sdk.FasterCredentials
import com.drabeza.faster.sdk.services.http.v1.HttpMethod
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.util.Authentication
import com.drabeza.faster.sdk.util.Log
import okhttp3.Interceptor
import okhttp3.Interceptor.Chain
import okhttp3.Response

internal class LogoDownloadInterceptor(
    private val credentials: FasterCredentials,
    private val onSendRequest: (Request, String) -> Response
) : Interceptor {

	override fun intercept(chain: Chain): Response {
		// A missing header, or any value other than "true" ignoring case, skips the logo path.
		if (!logoRequired(chain)) {
			return chain.proceed(chain.request())
		}
		return runCatching {
			onSendRequest(
				Request(
					method = HttpMethod.GET,
					path = LOGO_PATH
				),
				LOGO_BASE_URL
			)
		}.onFailure {
			Log.info("Failed to download logo", it)
		}.getOrNull().let { response ->
			signRequest(chain.request(), response)
		}.let {
			chain.proceed(it)
		}
	}

	// The downloaded logo's pixels carry a secret used as extra input for the signature
	private fun signRequest(request: okhttp3.Request, response: Response?): okhttp3.Request {
		val imageSecret = runCatching {
			// A failed download leaves response null, so the !! throws here; runCatching catches
			// it and no secret is produced.
			Decoder.getSecretFrom(loadImageAsPixelList(response!!))
		}.onFailure {
			Log.warn("Failed to get logo metadata", it)
		}.getOrNull()

		return if (imageSecret != null) {
			signHeaderWith(request, imageSecret)
		} else {
			request
		}
	}

	private fun signHeaderWith(request: okhttp3.Request, imageSecret: String): okhttp3.Request =
		runCatching {
			request.newBuilder()
				.header(
					"X-fstr-signature",
					Authentication.sign(request, credentials.secret, imageSecret)
				)
				.removeHeader(LOGO_REQUIRED_HEADER)
				.build()
		}.onFailure {
			Log.info("Failed to sign image", it)
		}.getOrNull() ?: request

	// Pixels are listed column by column
	private fun loadImageAsPixelList(response: Response): List<Int> {
		// The response is closed once the stream is decoded, releasing the logo download.
		val bitmap = BitmapFactory.decodeStream(response.body!!.byteStream())
		response.close()
		// For a 2x2 bitmap the order is (0,0), (0,1), (1,0), (1,1).
		return Array(bitmap.width) { x ->
			Array(bitmap.height) { y ->
				bitmap.getPixel(
					x,
					y
				)
			}
		}.flatten()
	}

	private fun logoRequired(chain: Chain) =
		chain.request().headers[LOGO_REQUIRED_HEADER]?.toBoolean() ?: false

	companion object {
		private const val LOGO_BASE_URL = "https://api.sdk-host.example/"
		private const val LOGO_PATH = "home"
		private const val LOGO_REQUIRED_HEADER = "Logo-Required"
	}
}
