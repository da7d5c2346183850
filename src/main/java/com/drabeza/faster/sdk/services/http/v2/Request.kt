/*
 * Describes one HTTP request, serialized through a Moshi-generated adapter. priority defaults to
 * DISPOSABLE and createdAt to the construction time.
 */
package com.drabeza.faster.sdk.services.http.v2

import com.drabeza.faster.sdk.util.DateFormat
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class Request(
    val method: HttpMethod,
    val path: String,
    val body: RequestBody? = null,
    val priority: RequestPriority = RequestPriority.DISPOSABLE,
    val createdAt: Date = Date(),
) {
    /**
     * Prints createdAt through DateFormat.formatter() rather than Date's default text; a null body
     * prints as null.
     */
    override fun toString(): String {
        return "Request(method=$method, path=$path, body=${body?.toString()}, priority=$priority, createdAt=${DateFormat.formatter().format(createdAt)})"
    }
}
