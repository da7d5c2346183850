/*
 * Exercises OfflineBypassRule.isBypassing with ConnectorSnapshot and OfflineBypassConfig values.
 * It bypasses only when the config is enabled, the player is not paying (unless includePayingUsers
 * is set) and the snapshot's connectors are known to be off. internetOnly also lets Wi-Fi that is
 * on, with no active network, count as offline.
 */
package adsmanager.core.offline

import adsmanager.core.configuration.OfflineBypassConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineBypassRuleTest {

    @Test
    fun ruleCountsOnlyKnownOffConnectorsForNonExcludedPlayers() {
        // A baseline with all four fields at their offline values; each case below changes one
        // field with copy.
        val allOff = ConnectorSnapshot(airplaneMode = true, wifiEnabled = false, mobileDataEnabled = false, hasActiveNetwork = false)
        val on = OfflineBypassConfig(enabled = true)

        assertTrue(OfflineBypassRule.isBypassing(allOff, on, payingUser = false))
        assertFalse(OfflineBypassRule.isBypassing(allOff, OfflineBypassConfig(enabled = false), payingUser = false))
        assertFalse(OfflineBypassRule.isBypassing(allOff, on, payingUser = true))
        assertTrue(OfflineBypassRule.isBypassing(allOff, on.copy(includePayingUsers = true), payingUser = true))
        // An unknown connector never counts as off.
        assertFalse(OfflineBypassRule.isBypassing(allOff.copy(mobileDataEnabled = null), on, payingUser = false))
        // Wi-Fi on without a network: only internetOnly counts it.
        val wifiNoNetwork = allOff.copy(wifiEnabled = true)
        assertFalse(OfflineBypassRule.isBypassing(wifiNoNetwork, on, payingUser = false))
        assertTrue(OfflineBypassRule.isBypassing(wifiNoNetwork, on.copy(internetOnly = true), payingUser = false))
    }
}
