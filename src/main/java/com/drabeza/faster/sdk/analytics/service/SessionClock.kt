package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.worker.session.SessionConfiguration
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import java.time.Clock
import java.util.Date

/**
 * Service responsible for storing and calculating the session close time.
 * This service is responsible for controlling when the session is expired according to the
 * configuration and also it's responsible for retrieving the correct close time to be sent to the
 * server. The session close time is taken from the last stored checkpoint for both the device time
 * and, if available, the NTP time.
 */
class SessionClock(
    private val clock: Clock,
    private val ntpService: NtpService,
    private val storage: StorageService,
    private val configuration: SessionConfiguration
) {
    /**
     * Every assignment writes through to internal storage, including assignments made during
     * hydration. A null value removes the stored key.
     */
    private var checkpoint: Long? = null
        set(value) {
            field = value
            storage.persistOrRemoveIfNull(value, SESSION_CHECKPOINT)
        }

    private var ntpCheckpoint: Long? = null
        set(value) {
            field = value
            storage.persistOrRemoveIfNull(value, SESSION_NTP_CHECKPOINT)
        }

    /**
     * If hydration fails, the checkpoints stay null and isExpired returns true.
     */
    init {
        try {
            hydrateCheckpoints()
        } catch (exception: Exception) {
            // If we can't retrieve the checkpoint from storage, we'll just not set the checkpoint
            // and the session will be considered expired.
            FasterAnalyticsLogger.error("Error while retrieving session checkpoints from storage.", exception)
        }
    }


    /**
     * Store the current checkpoint for both device and ntp time.
     */
    @Synchronized
    fun storeCheckpoint() {
        // Both checkpoints are updated together under the lock. When NTP time is unavailable,
        // ntpCheckpoint becomes null and its stored value is removed.
        checkpoint = deviceTime.time
        ntpCheckpoint = ntpTime?.time
    }


    /**
     * Calculate the session close time based on the stored checkpoints.
     * If the session was started with an ntp time and an ntp checkpoint is stored, we'll return
     * also the ntp time. Otherwise, just return the device time.
     * @param session session to be used for calculating the close time.
     * @return a pair with the device time and the ntp time. The ntp time can be null if it's not
     * available.
     */
    fun getSessionCloseTime(session: Session): Pair<FasterClock.Device, FasterClock.Ntp?> {
        // If no checkpoint was ever stored, the current device time is used as the close time.
        val deviceCloseTime = FasterClock.Device(checkpoint ?: deviceTime.time)
        val ntpCloseTime = ntpCheckpoint
        return when {
            // An NTP close time is sent only when the session has an NTP start, so the session's
            // start and close come from the same clock.
            session.ntpStartedAt != null && ntpCloseTime != null ->
                deviceCloseTime to FasterClock.Ntp(ntpCloseTime)

            session.ntpStartedAt != null && ntpCloseTime == null ->
                // No ntp checkpoint was stored, so only the device time is sent.
                deviceCloseTime to null


            else -> deviceCloseTime to null
        }
    }


    /**
     * Check if the session is expired or not based on the checkpoint and the configuration.
     * @return true if the session is expired, false otherwise.
     */
    @Synchronized
    fun isExpired(): Boolean = checkpoint?.let {
        // For example, with a checkpoint of 1000, a current time of 1000 + sessionInactivity is
        // not expired, but one millisecond later it is.
        val currentTime = deviceTime.time
        (currentTime - it) > configuration.sessionInactivity
    } ?: true

    /**
     * The current device time.
     */
    val deviceTime: Date
        get() = Date(clock.millis())

    /**
     * The current ntp time or null if it's not available.
     */
    val ntpTime: Date?
        get() = ntpService.now()


    private fun hydrateCheckpoints() {
        storage.take(StorageType.INTERNAL).also { storage ->
            storage.get(SESSION_CHECKPOINT)?.let {
                // Values are stored as decimal strings. A non-numeric value throws here, and the
                // exception is caught in init.
                checkpoint = it.toLong()
            }

            storage.get(SESSION_NTP_CHECKPOINT)?.let {
                ntpCheckpoint = it.toLong()
            }
        }
    }

    private fun StorageService.persistOrRemoveIfNull(timestamp: Long?, storageKey: String) {
        if (timestamp == null) {
            take(StorageType.INTERNAL).remove(storageKey)
        } else {
            take(StorageType.INTERNAL).put(storageKey, timestamp.toString())
        }
    }

    companion object {
        const val SESSION_CHECKPOINT = "faster_session_checkpoint"
        const val SESSION_NTP_CHECKPOINT = "faster_session_ntp_checkpoint"
    }
}
