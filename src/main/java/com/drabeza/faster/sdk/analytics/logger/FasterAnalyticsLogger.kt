package com.drabeza.faster.sdk.analytics.logger

import com.drabeza.faster.sdk.util.Log

/**
 * Logger used by the analytics module, forwarding every entry to [Log].
 */
object FasterAnalyticsLogger {
  /**
   * Passed as moduleName only by error. The other levels call Log without one, so only error
   * entries carry this module name. Setting configuration.level also sets Log.configuration.level,
   * so the level filtering for these entries is held in Log's shared configuration.
   */
  private const val moduleName = "FASTER ANALYTICS"

  /**
   * Configuration for current Logging component.
   */
  val configuration = LogConfiguration()

  /**
   * Logs an error entry, tagged with the analytics module name.
   */
  fun error(
      message: String,
      throwable: Throwable? = null,
  ) = Log.error(
      message = message,
      throwable = throwable,
      moduleName = moduleName,
  )

  /**
   * Logs a warning entry.
   */
  fun warn(
      message: String,
      throwable: Throwable? = null,
  ) = Log.warn(
      message = message,
      throwable = throwable,
  )

  /**
   * Logs a configuration entry.
   */
  fun config(
      message: String,
      throwable: Throwable? = null,
  ) = Log.config(
      message = message,
      throwable = throwable,
  )

  /**
   * Logs an informative entry.
   */
  fun info(
      message: String,
      throwable: Throwable? = null,
  ) = Log.info(
      message = message,
      throwable = throwable,
  )

  /**
   * Logs a trace entry.
   */
  fun trace(
      message: String,
      throwable: Throwable? = null,
  ) = Log.trace(
      message = message,
      throwable = throwable,
  )

  /**
   * Logs a debug entry.
   */
  fun debug(
      message: String,
      throwable: Throwable? = null,
  ) = Log.debug(
      message = message,
      throwable = throwable,
  )
}
