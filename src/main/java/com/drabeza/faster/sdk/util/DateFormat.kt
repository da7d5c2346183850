package com.drabeza.faster.sdk.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DateFormat {
    const val PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * A new formatter each call, as SimpleDateFormat is not thread safe. ISO 8601 in UTC.
     */
    fun formatter(): SimpleDateFormat = SimpleDateFormat(PATTERN, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
