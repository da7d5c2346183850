/*
 * Shared bid-floor constants for this package.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType

private const val PREVIOUS_SESSION_SOURCE = "PREVIOUS_SESSION"

/**
 * Only interstitial and rewarded are listed.
 */
internal val AD_ID_MULTIPLIER_TYPES = listOf(AdType.INTERSTITIAL, AdType.REWARDED)
