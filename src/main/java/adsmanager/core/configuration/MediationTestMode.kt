/*
 * Test mode swaps the served mediation for the SDK's own simulated one (TEST_MEDIATION), so a
 * build can be exercised without real ads; the config is otherwise kept.
 */
package adsmanager.core.configuration

import adsmanager.core.api.LogLevel

object MediationTestMode {
    fun apply(config: WildAdsConfig, testMode: Boolean): WildAdsConfig =
        if (!testMode) config
        else config.copy(mediation = MediationId.TEST_MEDIATION, logLevel = LogLevel.DEBUG, mediationTestMode = true)
}
