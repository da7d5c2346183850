/*
 * Severity levels passed with each message to the logging sink.
 */
package adsmanager.core.adqualitykit

enum class AdQualityLogLevel { DEBUG, INFO, WARNING, ERROR }
