package com.drabeza.faster.sdk.analytics.service

import java.util.Date

/**
 * FasterClock is a class that wraps a timestamp with a clock type. It is used to replace date by
 * [Long] timestamp in the app. It should be used to store timestamps to be used in time span
 * between events.
 */
sealed class FasterClock(open val timestamp: Long) {

    /**
     * Represents a clock using the device time.
     */
    data class Device(override val timestamp: Long) : FasterClock(timestamp)

    /**
     * Represents a timestamp for a clock using the NTP time.
     */
    data class Ntp(override val timestamp: Long) : FasterClock(timestamp)

    /**
     * Both subclasses hold epoch milliseconds, so the Date does not depend on the clock type. The
     * type only records where the value came from.
     */
    fun asDate(): Date = Date(timestamp)
}
