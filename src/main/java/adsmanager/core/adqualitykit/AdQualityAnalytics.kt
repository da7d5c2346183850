/*
 * Builds the parameter maps for ad quality analytics events and hands each one to an optional
 * handler. Most public fire methods start from baseParameters, which holds the ad unit, type,
 * network and non-null metadata, then add their own keys. fireAutoRedirect instead starts from an
 * empty map. Every event goes through fire, which logs the event name and then calls the handler.
 * fireQualitySummary merges the base map, buildQualityParameters and creativeParameters in that
 * order, so a later putAll overwrites any key with the same name.
 */
package adsmanager.core.adqualitykit

import adsmanager.core.adqualitykit.models.AdQualityInfo
import adsmanager.core.adqualitykit.monitors.CreativeAssets

internal class AdQualityAnalytics(
    private val handler: AdQualityAnalyticsHandler?
) {

    private val logger = AdQualityLogger(AdQualityLogger.Component.ANALYTICS)

    private fun baseParameters(info: AdQualityInfo): MutableMap<String, Any> {
        val params = AdQualityAnalyticsConstants.Parameters
        val base = mutableMapOf<String, Any>(
            params.AD_UNIT_ID to info.adUnitId,
            params.AD_TYPE to info.adType.stringValue,
            params.NETWORK_NAME to info.networkName
        )
        // Copy non-null metadata entries
        info.metadata?.forEach { (key, value) ->
            if (value != null) {
                // Metadata is written after the fixed keys, so a metadata entry whose key matches
                // a base parameter name replaces that value.
                base[key] = value
            }
        }
        return base
    }

    private fun fire(eventName: String, parameters: Map<String, Any>) {
        logger.debug("event sent name=%s", eventName)
        // With a null handler the event is only logged and never delivered.
        handler?.onEvent(eventName, parameters)
    }

    // ---------------------------------------------------------------------
    // Individual events
    // ---------------------------------------------------------------------

    fun fireAdvertisedAppFound(appId: String, source: String, info: AdQualityInfo) {
        val params = AdQualityAnalyticsConstants.Parameters
        val data = baseParameters(info)
        data[params.APP_STORE_ID] = appId
        data[params.EXTRACTION_SOURCE] = source
        fire(AdQualityAnalyticsConstants.Events.ADVERTISED_APP_FOUND, data)
    }

    fun fireStoreNavigation(appId: String, navigationType: String, info: AdQualityInfo) {
        val params = AdQualityAnalyticsConstants.Parameters
        val data = baseParameters(info)
        data[params.APP_STORE_ID] = appId
        data[params.NAVIGATION_TYPE] = navigationType
        fire(AdQualityAnalyticsConstants.Events.STORE_NAVIGATION, data)
    }

    fun fireAutoRedirect(
        bannerPlacements: List<String>,
        bannerNetworks: List<String>,
        navigationType: String,
        appId: String?,
        url: String?,
        blocked: Boolean
    ) {
        val params = AdQualityAnalyticsConstants.Parameters
        // This event does not use baseParameters, so it carries no ad unit, type or network keys;
        // only the navigation type and the blocked flag are always present.
        val data = mutableMapOf<String, Any>(
            params.NAVIGATION_TYPE to navigationType,
            params.BLOCKED to blocked
        )
        if (bannerPlacements.isNotEmpty()) {
            // The list is sent as one comma-joined string, so ["a","b"] becomes "a,b"; an empty
            // list leaves the key out entirely.
            data[params.BANNER_PLACEMENTS] = bannerPlacements.joinToString(",")
        }
        if (bannerNetworks.isNotEmpty()) {
            data[params.BANNER_NETWORKS] = bannerNetworks.joinToString(",")
        }
        if (appId != null) {
            data[params.APP_STORE_ID] = appId
        }
        if (url != null) {
            data[params.URL] = url
        }
        fire(AdQualityAnalyticsConstants.Events.AUTO_REDIRECT, data)
    }

    fun fireQualitySummary(info: AdQualityInfo) {
        val data = baseParameters(info)
        // The timestamp is divided into a fractional Double, so 1500 becomes 1.5.
        data[AdQualityAnalyticsConstants.Parameters.TIMESTAMP] = info.timestamp / 1000.0
        // Called with the default empty prefix, so quality keys sit unprefixed beside the base
        // keys.
        data.putAll(buildQualityParameters(info))
        data.putAll(creativeParameters(info))
        fire(AdQualityAnalyticsConstants.Events.QUALITY_SUMMARY, data)
    }

    /**
     * Creative asset parameters. Page URLs on the advertiser's own site are
     * left out.
     */
    private fun creativeParameters(info: AdQualityInfo): Map<String, Any> {
        val params = AdQualityAnalyticsConstants.Parameters
        val data = mutableMapOf<String, Any>()

        // Each URL gets its own indexed key: creative_video_url_0, creative_video_url_1, and so
        // on.
        info.creativeVideoUrls.forEachIndexed { index, url ->
            data[params.CREATIVE_VIDEO_URL_BASE + "_$index"] = url
        }
        // Indexes are assigned after filtering, so kept page URLs are numbered from 0 with no
        // gaps. For example, if only the second of three pages is off-site, it becomes
        // creative_page_url_0.
        val offSitePages = info.creativePageUrls.filter {
            !CreativeAssets.isOnSite(it, info.advertiserDomain)
        }
        offSitePages.forEachIndexed { index, url ->
            data[params.CREATIVE_PAGE_URL_BASE + "_$index"] = url
        }
        info.creativeImageUrls.forEachIndexed { index, url ->
            data[params.CREATIVE_IMAGE_URL_BASE + "_$index"] = url
        }
        info.creativeYouTubeId?.let {
            data[params.CREATIVE_YOUTUBE_ID] = it
        }

        if (info.creativeCaptureSources.isNotEmpty()) {
            data[params.CREATIVE_CAPTURE_SOURCES] = info.creativeCaptureSources.joinToString(",")
        }
        // The flag is added only when it is true, so false is never sent.
        if (info.creativeCaptureAttempted) {
            data[params.CREATIVE_CAPTURE_ATTEMPTED] = true
        }

        return data
    }

    /**
     * Being in the companion, buildQualityParameters needs no instance. keyPrefix goes in front of
     * every key it writes, so the prefix "x_" gives "x_app_store_ids".
     */
    companion object {
        /**
         * Build the quality summary parameters dictionary.
         */
        fun buildQualityParameters(
            info: AdQualityInfo,
            keyPrefix: String = ""
        ): Map<String, Any> {
            val params = AdQualityAnalyticsConstants.Parameters
            val data = mutableMapOf<String, Any>()

            if (info.appStoreIds.isNotEmpty()) {
                data[keyPrefix + params.APP_STORE_IDS] = info.appStoreIds.joinToString(",")
                // A source key shares its id's index but is written only when extractionSources
                // has an entry. With ids [a,b] and a source only for b, the keys are
                // app_store_id_0, app_store_id_1 and app_store_id_source_1.
                info.appStoreIds.forEachIndexed { index, appId ->
                    data[keyPrefix + params.APP_STORE_ID_BASE + "_$index"] = appId
                    info.extractionSources[appId]?.let { source ->
                        data[keyPrefix + params.APP_STORE_ID_SOURCE_BASE + "_$index"] = source
                    }
                }
            }

            if (info.appStoreUrls.isNotEmpty()) {
                // At most MAX_APP_STORE_URLS_IN_EVENT URLs are joined, and any beyond that are
                // dropped.
                val cap = AdQualityAnalyticsConstants.MAX_APP_STORE_URLS_IN_EVENT
                data[keyPrefix + params.APP_STORE_URLS] =
                    info.appStoreUrls.take(cap).joinToString(",")
            }

            // Only the counts are sent, indexed in the map's iteration order, so which entry gets
            // which index depends on that order.
            info.externalNavigationCounts.values.forEachIndexed { index, count ->
                data[keyPrefix + params.EXTERNAL_NAVIGATION_BASE + "_${index}${params.COUNT_SUFFIX}"] =
                    count
            }

            if (info.overlayPresentationCounts.isNotEmpty()) {
                info.overlayPresentationCounts.values.forEachIndexed { index, count ->
                    data[keyPrefix + params.OVERLAY_PRESENTATION_BASE + "_${index}${params.COUNT_SUFFIX}"] =
                        count
                }
                // This total is written only for a non-empty map, whereas the external navigation
                // totals below are always written, as 0 when the map is empty.
                data[keyPrefix + params.OVERLAY_PRESENTATIONS_TOTAL] =
                    info.overlayPresentationCounts.values.sum()
            }

            // Counts {2, 3} give 5, which is written under both total keys.
            val totalExternal = info.externalNavigationCounts.values.sum()
            data[keyPrefix + params.EXTERNAL_NAVIGATIONS_TOTAL] = totalExternal
            data[keyPrefix + params.STORE_INTERACTIONS_TOTAL] = totalExternal

            // Null advertiser fields and a null duration are left out rather than sent as empty
            // values.
            info.advertiserDomain?.let {
                data[keyPrefix + params.ADVERTISER_DOMAIN] = it
            }
            info.advertiserLink?.let {
                data[keyPrefix + params.ADVERTISER_LINK] = it
            }
            info.duration?.let {
                data[keyPrefix + params.DURATION] = it
            }

            return data
        }
    }
}
