package adsmanager.core.mediation

import adsmanager.core.api.AdError

/**
 * Result of reloading a cached ad that expired. [actedOn] is true when the result changed the
 * cache: a fill replaced [expired], or a failure dropped it.
 */
sealed class ExpiredAdReload(val expired: WildAdInfo, val actedOn: Boolean) {
    class Filled(expired: WildAdInfo, val reloaded: WildAdInfo, actedOn: Boolean) : ExpiredAdReload(expired, actedOn)
    class Failed(expired: WildAdInfo, val error: AdError, actedOn: Boolean) : ExpiredAdReload(expired, actedOn)
}
