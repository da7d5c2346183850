/*
 * Describes one v1 HTTP call: its method, path, optional headers and JSON body map, a priority
 * that defaults to DISPOSABLE, and a creation time that defaults to when it was built.
 */
package com.drabeza.faster.sdk.services.http.v1

import com.drabeza.faster.sdk.util.DateFormat
import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = true)
@Deprecated("No longer supported, replace with com.drabeza.faster.sdk.services.http.v2.Request")
data class Request(
    val method: HttpMethod,
    val path: String,
    val headers: List<Pair<String, String>>? = null,
    val body: Map<String, Any?>? = null,
    val priority: RequestPriority = RequestPriority.DISPOSABLE,
    val createdAt: Date = Date()
){
    /**
     * Leaves headers out of the text and formats createdAt through DateFormat.
     */
    override fun toString(): String {
        return "Request(method=$method, path=$path, body=${body?.toString()}, priority=$priority, createdAt=${DateFormat.formatter().format(createdAt)})"
    }
}
