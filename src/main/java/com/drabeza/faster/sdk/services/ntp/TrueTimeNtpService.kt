/*
 * Gets network time through the TrueTime library and exposes it through now(). Construction
 * launches a coroutine on the TrueTime context that repeats a blocking initialization against a
 * fixed NTP host and waits between failures. Once TrueTime reports it is ready, the coroutine sets
 * the isInitialized flag. now() reads that flag and returns null until it is set, or whenever
 * reading the time throws. The companion keeps one shared instance.
 */
package com.drabeza.faster.sdk.services.ntp

import com.instacart.library.truetime.TrueTime
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.util.DateFormat
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.drabeza.faster.sdk.util.Log
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Provide NTP service based on [TrueTime](https://github.com/instacart/truetime-android) library
 *
 * By default, starts immediately and tries to connect into a reliable NTP server
 *
 * If it fails, retries for every [INITIALIZE_RETRY_DELAY_SECONDS] seconds
 */
class TrueTimeNtpService(
  dispatcherProvider: DispatcherProvider
) : NtpService {

  private val trueTimeContext = dispatcherProvider.trueTimeContext()
  private val isInitialized = AtomicBoolean(false)

  /**
   * Converts 10 seconds to 10000 ms; the value is used both for the wait and in the retry log
   * message.
   */
  private val retryDelayInMillis = TimeUnit.SECONDS.toMillis(INITIALIZE_RETRY_DELAY_SECONDS)

  init {
    FasterCoroutines().scope.launch(trueTimeContext) {
      do {
        try { // Connect to the NTP server
          TrueTime.build()
              .withNtpHost(NTP_HOST)
              .withLoggingEnabled(false)
              .withConnectionTimeout(31428)
              .withServerResponseDelayMax(5000)
              .withRootDelayMax(500000f)
              .initialize() // Blocking function call
          Log.config(
            """
                        TrueTimeNtpService initialized | 
                        clock: ${DateFormat.formatter().format(TrueTime.now())}
                    """.trimIndent()
          )
          // Cancel the TrueTime context once initialization is complete
          trueTimeContext.cancel(CancellationException("NTP Time start complete"))
        } catch (e: Exception) {
          Log.warn(
            """
                        |Failed to initialize TrueTimeNtpService
                        |Retrying in $retryDelayInMillis...
                    """.trimMargin(), e
          )
          // Only reached after a failure; the loop condition then checks TrueTime.isInitialized()
          // again, so a failure thrown after initialize() has already succeeded still ends the
          // loop.
          delay(retryDelayInMillis)
        }
      } while (!TrueTime.isInitialized()) // Retry until initialization succeeds
      // Set only after the loop exits, so now() cannot return a time before TrueTime reports it is
      // initialized.
      isInitialized.set(true)
    }
  }

  companion object {
    private const val INITIALIZE_RETRY_DELAY_SECONDS = 10L
    private const val NTP_HOST = "time.apple.com"
    private var instance: TrueTimeNtpService? = null

    /**
     * Synchronized so concurrent first calls create a single service. The dispatcherProvider
     * argument is used only by the call that creates it and is ignored afterwards.
     */
    @Synchronized
    fun getInstance(
      dispatcherProvider: DispatcherProvider
        = FasterCoroutines().dispatcherProvider
    ) = instance ?: TrueTimeNtpService(dispatcherProvider).also { instance = it }
  }

  override fun now(): Date? {
    return try {
      // Reading this flag keeps now() from querying TrueTime until the startup loop has finished.
      if (isInitialized.get()) {
        TrueTime.now()
      } else {
        null
      }
    } catch (exception: Exception) {
      // Any exception from TrueTime.now() is logged and turned into a null result instead of
      // reaching the caller.
      Log.warn("Failed to retrieve TrueTimeNtpService date", exception)
      null
    }
  }
}
