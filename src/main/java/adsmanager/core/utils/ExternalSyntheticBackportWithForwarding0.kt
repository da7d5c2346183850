/*
 * Declares an empty internal class with no members or behavior.
 */
package adsmanager.core.utils

internal class `WildAdsDeviceInfo$$ExternalSyntheticBackportWithForwarding0`
