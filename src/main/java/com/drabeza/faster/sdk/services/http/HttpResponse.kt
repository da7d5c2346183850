/*
 * Wraps a status code and raw body and parses the body with Moshi: the reified helpers build an
 * adapter for one type or a List of it, then every path ends in the adapter-taking toResponseBody,
 * which throws FasterSDKException for a null or unparseable body.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.exception.FasterSDKException
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

data class HttpResponse(
    val code: Int,
    val body: String?,
    val latency: Long? = null,
    val moshi: Moshi? = null
) {

	inline fun <reified T: Any> toResponseBody(): T {
		// Falls back to a fresh Moshi with no custom adapters when none was supplied.
		val moshiObj = moshi ?: Moshi.Builder().build()
		val jsonAdapter: JsonAdapter<T> = moshiObj.adapter(T::class.java)
		return toResponseBody(jsonAdapter)
	}

	inline fun <reified T: Any> toListResponseBody(): List<T> {
		// A parameterized List<T> type keeps the element type that the erased List::class.java
		// would lose.
		val parameterType: Type = Types.newParameterizedType(List::class.java, T::class.java)
		val moshiObj = moshi ?: Moshi.Builder().build()
		val jsonAdapter: JsonAdapter<List<T>> = moshiObj.adapter(parameterType)
		return toResponseBody(jsonAdapter)
	}

	fun <T: Any> toResponseBody(adapter: JsonAdapter<T>): T {
		if (body == null) {
			throw FasterSDKException("Response body should not be null")
		}
		return adapter.fromJson(body) ?: throw FasterSDKException("Error while parsing auth session json")
	}

	fun toErrorResponseBody(): ErrorResponseBody {
		val moshi = moshi ?: Moshi.Builder().build()
		val jsonAdapter = moshi.adapter(ErrorResponseBody::class.java)
		return toResponseBody(jsonAdapter)
	}
}
