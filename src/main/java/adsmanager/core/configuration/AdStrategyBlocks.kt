/*
 * Networks blocked from strategies. The config maps a network term to the strategy slots it is
 * blocked from ("swap", "back_to_back", ... or "all"); a term matches an ad's reported network
 * name exactly or as a substring, ignoring case.
 */
package adsmanager.core.configuration

import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger
import adsmanager.core.api.LogLevel

enum class AdStrategySlot(val token: String) { SWAP("swap"), BACK_TO_BACK("back_to_back"), PREFER_REWARDED("prefer_rewarded") }

enum class NetworkMatchMode { EXACT, SUBSTRING }

object AdStrategyBlocks {
    private const val ALL = "all"

    fun blockedNetworkTerms(blocks: Map<String, List<String>>, slot: AdStrategySlot): List<String> =
        blocks.filterValues { slots -> slots.any { it.equals(slot.token, true) || it.equals(ALL, true) } }.keys.toList()

    fun warnUnrecognizedTokens(blocks: Map<String, List<String>>) {
        val known = AdStrategySlot.entries.map { it.token } + ALL
        blocks.forEach { (term, slots) ->
            slots.filter { token -> known.none { it.equals(token, true) } }.forEach {
                WildLogger.log("[Config] unrecognized strategy slot network=$term slot=$it", LogLevel.WARNING)
            }
        }
    }
}

object AdNetworkBlockMatcher {
    fun reportedName(adInfo: WildAdInfo): String = adInfo.adNetworkName.ifEmpty { adInfo.adNetwork.rawValue }

    fun matchedTerm(adInfo: WildAdInfo, terms: List<String>, mode: NetworkMatchMode): String? {
        val name = reportedName(adInfo).lowercase()
        return terms.firstOrNull { term ->
            val wanted = term.trim().lowercase()
            wanted.isNotEmpty() && when (mode) {
                NetworkMatchMode.EXACT -> name == wanted
                NetworkMatchMode.SUBSTRING -> name.contains(wanted)
            }
        }
    }
}
