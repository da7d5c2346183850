package com.drabeza.faster.sdk.services.http.v1

import java.util.concurrent.TimeUnit

/**
 * Queued requests go out highest [level] first; a request older than [ttlInMillis] is dropped.
 */
enum class RequestPriority(val level: Int, val ttlInMillis: Long) {
    ESSENTIAL(4, TimeUnit.DAYS.toMillis(30)),
    HIGH(3, TimeUnit.DAYS.toMillis(7)),
    NORMAL(2, TimeUnit.DAYS.toMillis(3)),
    LOW(1, TimeUnit.DAYS.toMillis(1)),
    DISPOSABLE(0, TimeUnit.HOURS.toMillis(1))
}
