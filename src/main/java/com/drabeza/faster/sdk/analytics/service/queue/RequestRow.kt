/*
 * Pairs a queued request with its table row id and an optional completion delegate.
 */
package com.drabeza.faster.sdk.analytics.service.queue

import com.drabeza.faster.sdk.services.http.v1.Request

internal data class RequestRow(
    val id: Long,
    val request: Request,
    val delegate: RequestCompletionDelegate?
)
