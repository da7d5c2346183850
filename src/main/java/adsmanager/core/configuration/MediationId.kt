/*
 * The mediation a config selects: none, a real provider, or one of the SDK's own test mediations.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class MediationId { NONE, LEVEL_PLAY, MAX, HEADLESS, TEST_MEDIATION }
