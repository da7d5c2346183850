// Stand-in for TrueTime (com.instacart.library.truetime, not served by Maven Central): one SNTP
// request (UDP, port 123) to the given host with the given timeouts; on a reply the clock offset is
// kept and now() applies it. No NTP server is reachable here, so initialize() throws and the time
// stays unknown.
package com.instacart.library.truetime

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Date

open class TrueTime {
    private var ntpHost = "1.us.pool.ntp.org"
    private var connectionTimeout = 30_000
    private var serverResponseDelayMax = 750
    private var rootDelayMax = 100f
    private var loggingEnabled = false

    fun withNtpHost(ntpHost: String) = apply { this.ntpHost = ntpHost }
    fun withLoggingEnabled(enabled: Boolean) = apply { loggingEnabled = enabled }
    fun withConnectionTimeout(timeoutInMillis: Int) = apply { connectionTimeout = timeoutInMillis }
    fun withServerResponseDelayMax(delayInMillis: Int) = apply { serverResponseDelayMax = delayInMillis }
    fun withRootDelayMax(rootDelayMax: Float) = apply { this.rootDelayMax = rootDelayMax }

    @Throws(IOException::class)
    fun initialize() {
        DatagramSocket().use { socket ->
            socket.soTimeout = connectionTimeout
            val request = ByteArray(48).apply { this[0] = 0x1B } // version 3, client mode
            val sent = System.currentTimeMillis()
            ByteBuffer.wrap(request).putLong(40, toNtp(sent))
            socket.send(DatagramPacket(request, 48, InetAddress.getByName(ntpHost), 123))
            val reply = DatagramPacket(ByteArray(48), 48).also { socket.receive(it) }
            val received = System.currentTimeMillis()
            val data = ByteBuffer.wrap(reply.data)
            val serverReceived = fromNtp(data.getLong(32))
            val serverSent = fromNtp(data.getLong(40))
            val rootDelay = (data.getInt(4).toLong() and 0xFFFFFFFFL) / 65.536f // 16.16 seconds, in ms
            if (rootDelay > rootDelayMax || (received - sent) - (serverSent - serverReceived) > serverResponseDelayMax) {
                throw IOException("NTP server $ntpHost answered too late")
            }
            offset = ((serverReceived - sent) + (serverSent - received)) / 2
            initialized = true
            if (loggingEnabled) println("[truetime] $ntpHost offset $offset ms")
        }
    }

    companion object {
        private const val NTP_EPOCH_OFFSET_MS = 2_208_988_800_000L // 1900 to 1970
        private val instance = TrueTime()
        private var initialized = false
        private var offset = 0L

        private fun toNtp(ms: Long): Long {
            val t = ms + NTP_EPOCH_OFFSET_MS
            return ((t / 1000) shl 32) or ((t % 1000) * 0x100000000L / 1000)
        }

        private fun fromNtp(ntp: Long): Long =
            (ntp ushr 32) * 1000 + (ntp and 0xFFFFFFFFL) * 1000 / 0x100000000L - NTP_EPOCH_OFFSET_MS

        @JvmStatic
        fun build(): TrueTime = instance

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        @JvmStatic
        fun now(): Date {
            check(initialized) { "You need to call init() on TrueTime at least once." }
            // now() adds the offset to the device's wall clock, so a change of the device time
            // after initialize() moves the result; TrueTime itself counts from
            // SystemClock.elapsedRealtime() taken at the sync, which such a change does not
            // affect.
            return Date(System.currentTimeMillis() + offset)
        }
    }
}
