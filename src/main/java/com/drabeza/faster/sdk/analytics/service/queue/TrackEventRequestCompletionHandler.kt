/*
 * Reads a track-event response body as a map and logs the messages from its errors list at debug
 * level. It returns silently on an empty body, a parse failure or a missing or empty list.
 */
package com.drabeza.faster.sdk.analytics.service.queue

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.squareup.moshi.Moshi

internal class TrackEventRequestCompletionHandler(
   private val logger: FasterAnalyticsLogger = FasterAnalyticsLogger
) : RequestCompletionDelegate {
    override fun completedWith(response: HttpResponse) {

        if (response.body.isNullOrBlank()) return

        val responseMap = try {
            // Uses the response's own Moshi when one is present, or a freshly built one otherwise.
            val converter = (response.moshi ?: Moshi.Builder().build())
                .adapter(Map::class.java)
            response.toResponseBody(converter) as? Map<*, *>
        } catch (ex: Exception) {
            return
        } ?: return

        val errors = responseMap["errors"] as? ArrayList<*> ?: return
        if (errors.isEmpty()) return
        // Errors whose message is null are dropped, and fixed prefixes are stripped from the rest,
        // e.g. "Invalid event:\n  - Event type foo" becomes "foo".
        val invalidEvents = errors.mapNotNull {
            ((it as Map<*, *>)["message"] as String?)
                ?.replace("Event type ", "")
                ?.replace("Invalid event:\n  - ", "")
        }
        logger.debug(".\n\n### WARNING --- Invalid Events --- WARNING ###\n\n $invalidEvents \n\n")
    }
}
