/*
 * Turns one connector snapshot, the config and the paying flag into a verdict: a disabled config
 * or an excluded paying user is never bypassing, and a null reading never counts as off.
 */
package adsmanager.core.offline

import adsmanager.core.configuration.OfflineBypassConfig

/**
 * The condition itself, with no clock in it.
 *
 * The grace window lives in the monitor; here the connectors and the config
 * alone decide the verdict, so it can be tested on its own.
 */
object OfflineBypassRule {

    fun isBypassing(
        snapshot: ConnectorSnapshot,
        config: OfflineBypassConfig,
        payingUser: Boolean
    ): Boolean {
        if (!config.enabled) return false

        // Paying users are left out unless the config includes them.
        if (payingUser && !config.includePayingUsers) return false

        // internetOnly looks at the network alone, so wifi on with no active network counts;
        // otherwise all three must be false, and wifi false, mobile false, network null gives
        // false.
        return if (config.internetOnly) {
            // Only a known lack of an active network counts.
            snapshot.hasActiveNetwork == false
        } else {
            // Every connector has to be known to be off; an unknown value
            // never counts.
            snapshot.wifiEnabled == false &&
                    snapshot.mobileDataEnabled == false &&
                    snapshot.hasActiveNetwork == false
        }
    }
}
