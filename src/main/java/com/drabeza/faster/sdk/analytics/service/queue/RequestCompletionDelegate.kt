package com.drabeza.faster.sdk.analytics.service.queue

import com.drabeza.faster.sdk.services.http.HttpResponse

/**
 * Told the server's answer to a request before it leaves the queue.
 */
internal interface RequestCompletionDelegate {
    fun completedWith(response: HttpResponse)
}

internal class RequestCompletionDelegateFactory {
    fun makeBasedOnPath(path: String): RequestCompletionDelegate? = when (path) {
        "v3/event" -> TrackEventRequestCompletionHandler()
        else -> null
    }
}
