// Stand-in for TrueTime (com.instacart.library.truetime, not served by Maven Central): the real
// library asks an NTP server over UDP. No NTP server can be reached here, so initialize() keeps
// the settings it was given and fails, and the time stays unknown.
package com.instacart.library.truetime

import java.io.IOException
import java.util.Date

open class TrueTime {
    private var ntpHost = "1.us.pool.ntp.org"
    private val settings = mutableMapOf<String, Any>()

    fun withNtpHost(ntpHost: String) = apply { this.ntpHost = ntpHost }
    fun withLoggingEnabled(enabled: Boolean) = apply { settings["loggingEnabled"] = enabled }
    fun withConnectionTimeout(timeoutInMillis: Int) = apply { settings["connectionTimeout"] = timeoutInMillis }
    fun withServerResponseDelayMax(delayInMillis: Int) = apply { settings["serverResponseDelayMax"] = delayInMillis }
    fun withRootDelayMax(rootDelayMax: Float) = apply { settings["rootDelayMax"] = rootDelayMax }

    @Throws(IOException::class)
    fun initialize() {
        println("[truetime] initialize $ntpHost $settings: no NTP server reachable")
        throw IOException("NTP server $ntpHost not reachable")
    }

    companion object {
        private val instance = TrueTime()
        private var initialized = false

        @JvmStatic
        fun build(): TrueTime = instance

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        @JvmStatic
        fun now(): Date {
            check(initialized) { "You need to call init() on TrueTime at least once." }
            return Date()
        }
    }
}
