/*
 * Why the game refused to display an ad, as returned by IAdsDelegate.evaluateDisplayAttempt.
 */
package adsmanager.core.api

data class DenialReason(val reason: String)
