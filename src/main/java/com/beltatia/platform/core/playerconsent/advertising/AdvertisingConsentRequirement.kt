/*
 * Enumerates the requirement states that requestConsentInfo passes to its success callback.
 */
package com.beltatia.platform.core.playerconsent.advertising

enum class AdvertisingConsentRequirement {
    Unknown,
    Required,
    NotRequired,
    Obtained,
}
