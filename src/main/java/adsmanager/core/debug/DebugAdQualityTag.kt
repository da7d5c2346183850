/*
 * Tracks the ads currently on screen and turns them into debug text. `apply` is fed `ads:*` events
 * and `lines` renders the result. A view-start event creates an entry keyed by ad type and
 * placement. A quality event then either attaches a banner's advertiser or drops a non-banner ad.
 * App-found events add app ids to the matching creative; if that creative has not started yet, the
 * ids wait in a bounded buffer that view-start drains.
 */
package adsmanager.core.debug

/** Folds `ads:*` events into the ad-quality debug lines. */
class DebugAdQualityTag {

    /**
     * Entries are immutable; every update stores a `copy` back into the map under the same key.
     */
    data class Ad(
        val adType: String,
        val placement: String,
        val network: String,
        val creativeId: String,
        /** App ids found so far for this ad. */
        val appIds: List<String> = emptyList(),
        /** Advertiser link or domain from the quality event; only set on banners. Shown while
         * no app id is known. */
        val advertiser: String? = null,
    ) {
        val isBanner: Boolean get() = adType == "banner"
    }

    /** A header line per ad on screen followed by its app ids or advertiser; a single
     * placeholder line when there is no ad. */
    fun lines(): List<String> {
        // Non-banners rank 0 and banners 1, so full-screen ads are listed before banners, and each
        // group is ordered by placement.
        val ads = ads.values.sortedWith(
            compareBy({ if (it.isBanner) 1 else 0 }, { it.placement }),
        )
        if (ads.isEmpty()) return listOf("No ad on screen")
        return ads.flatMap { ad ->
            val header = "${adTypeLabel(ad.adType)} · ${ad.network}"
            if (ad.appIds.isNotEmpty()) {
                // App ids take priority; the advertiser, or the placeholder, is shown only while
                // the list is empty.
                listOf(header) + ad.appIds.map { "  $it" }
            } else {
                listOf(header, "  ${ad.advertiser ?: "no app yet"}")
            }
        }
    }

    private fun adTypeLabel(adType: String): String = when (adType) {
        "interstitial" -> "Interstitial"
        "rewardedVideo" -> "Rewarded"
        "banner" -> "Banner"
        else -> adType
    }

    /**
     * Keyed by "adType|placement", so a new view-start at the same placement replaces the earlier
     * ad.
     */
    private val ads = mutableMapOf<String, Ad>()

    /**
     * App ids reported before the matching ad was created, keyed by ad key and creative id.
     * Bounded, so entries that are never claimed don't pile up.
     */
    private val earlyCredits = LinkedHashMap<String, MutableList<String>>()

    fun apply(eventName: String, parameters: Map<String, String>) {
        val adType = parameters["placement_ad_type"].orEmpty()
        val placement = parameters["placement"].orEmpty()
        // Missing parameters become empty strings, so such events still form a key, for example
        // "|".
        val key = "$adType|$placement"
        val creativeId = parameters["creative_id"].orEmpty()
        when (eventName) {
            "ads:view-start" -> {
                // Creates the ad, picking up any app ids that were reported before it.
                val credits = earlyCredits.remove("$key|$creativeId").orEmpty()
                ads[key] = Ad(
                    adType = adType,
                    placement = placement,
                    network = parameters["max_network_name"] ?: parameters["provider"].orEmpty(),
                    creativeId = creativeId,
                    appIds = credits.distinct(),
                )
            }

            "ads:quality" -> {
                // Banners get their advertiser attached; any other ad type is dropped.
                if (ads[key]?.takeIf { it.creativeId == creativeId } == null) return
                if (ads[key]!!.isBanner) {
                    ads[key] = ads[key]!!.copy(
                        advertiser = listOf(parameters["advertiser_link"], parameters["advertiser_domain"])
                            .firstNotNullOfOrNull { it?.takeIf { value -> value.isNotEmpty() } },
                    )
                } else {
                    ads.remove(key)
                }
            }

            "ads:quality:advertised-app-found" -> {
                // Events without `app_store_id` are ignored.
                val appId = parameters["app_store_id"] ?: return
                val ad = ads[key]
                if (ad == null || ad.creativeId != creativeId) {
                    // Happens when the app id arrives before view-start, or for a different
                    // creative than the one stored.
                    return holdEarly("$key|$creativeId", appId)
                }
                if (appId !in ad.appIds) {
                    ads[key] = ad.copy(appIds = ad.appIds + appId)
                }
            }
        }
    }

    private fun holdEarly(key: String, appId: String) {
        val credits = earlyCredits.getOrPut(key) { mutableListOf() }
        if (appId !in credits) {
            credits.add(appId)
        }
        // Evict the oldest entries beyond the limit.
        while (earlyCredits.size > MAX_EARLY_CREATIVES) {
            // A LinkedHashMap keeps insertion order, so the first key is the oldest. Adding an id
            // to an existing key does not move it, so with 21 keys the earliest-created one is
            // dropped.
            earlyCredits.remove(earlyCredits.keys.first())
        }
    }

    private companion object {
        const val MAX_EARLY_CREATIVES = 20
    }
}
