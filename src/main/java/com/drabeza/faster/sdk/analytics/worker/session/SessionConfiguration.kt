package com.drabeza.faster.sdk.analytics.worker.session

import java.util.concurrent.TimeUnit

/**
 * A session expires after [sessionInactivity] milliseconds without a checkpoint.
 */
data class SessionConfiguration(
    val sessionInactivity: Long = TimeUnit.MINUTES.toMillis(30)
)
