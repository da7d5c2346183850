/*
 * Serializable privacy setting whose nullable doNotSell stays null when absent, distinct from an
 * explicit true or false.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
public data class PrivacyConfig(
    val doNotSell: Boolean? = null,
)
