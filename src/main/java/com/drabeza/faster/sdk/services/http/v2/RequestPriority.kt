package com.drabeza.faster.sdk.services.http.v2

import java.util.concurrent.TimeUnit

enum class RequestPriority(val level: Int, val ttlInMillis: Long) {
    ESSENTIAL(4, TimeUnit.DAYS.toMillis(30)),
    HIGH(3, TimeUnit.DAYS.toMillis(7)),
    NORMAL(2, TimeUnit.DAYS.toMillis(3)),
    LOW(1, TimeUnit.DAYS.toMillis(1)),
    DISPOSABLE(0, TimeUnit.HOURS.toMillis(1))
}
