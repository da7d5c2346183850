package com.drabeza.faster.sdk.services.ntp

import java.util.Date

interface NtpService {
    /**
     * The NTP time, or null while it is not known.
     */
    fun now(): Date?
}
