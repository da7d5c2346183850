/*
 * Log levels of the SDK logger, from the most verbose to errors only.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
