/*
 * Holds the string keys, event names and limits used to build ad quality analytics events.
 * Constants ending in BASE are key stems that AdQualityAnalytics completes with "_<index>", and
 * for counts also with COUNT_SUFFIX. Events holds the names passed to the handler, and
 * MAX_APP_STORE_URLS_IN_EVENT caps how many store URLs the summary joins.
 */
package adsmanager.core.adqualitykit

internal object AdQualityAnalyticsConstants {
    object Parameters {
        const val AD_UNIT_ID = "provider_placement_id"
        const val AD_TYPE = "type"
        const val NETWORK_NAME = "provider"
        const val APP_STORE_ID = "app_store_id"
        const val APP_STORE_IDS = "app_store_ids"
        /**
         * This has the same text as APP_STORE_ID. Single-app events use the bare key, while the
         * summary always appends an index such as app_store_id_0, so the two forms never meet in
         * one map.
         */
        const val APP_STORE_ID_BASE = "app_store_id"
        const val APP_STORE_ID_SOURCE_BASE = "app_store_id_source"
        const val APP_STORE_URLS = "app_store_urls"
        const val EXTERNAL_NAVIGATION_BASE = "external_navigation"
        const val EXTERNAL_NAVIGATIONS_TOTAL = "external_navigations_total"
        const val STORE_INTERACTIONS_TOTAL = "store_interactions_total"
        const val OVERLAY_PRESENTATION_BASE = "overlay_presentation"
        const val OVERLAY_PRESENTATIONS_TOTAL = "overlay_presentations_total"
        /**
         * The suffix goes after the index, giving keys like external_navigation_0_count.
         */
        const val COUNT_SUFFIX = "_count"
        const val ADVERTISER_DOMAIN = "advertiser_domain"
        const val ADVERTISER_LINK = "advertiser_link"
        const val DURATION = "duration"
        const val NAVIGATION_TYPE = "navigation_type"
        const val EXTRACTION_SOURCE = "extraction_source"
        const val BANNER_PLACEMENTS = "banner_placements"
        const val BANNER_NETWORKS = "banner_networks"
        const val BLOCKED = "blocked"
        const val TIMESTAMP = "timestamp"
        const val URL = "url"
        const val PLACEMENT = "placement"
        const val CREATIVE_VIDEO_URL_BASE = "creative_video_url"
        const val CREATIVE_PAGE_URL_BASE = "creative_page_url"
        const val CREATIVE_IMAGE_URL_BASE = "creative_image_url"
        const val CREATIVE_YOUTUBE_ID = "creative_youtube_id"
        const val CREATIVE_CAPTURE_SOURCES = "creative_capture_sources"
        const val CREATIVE_CAPTURE_ATTEMPTED = "creative_capture_attempted"
    }

    object Events {
        const val ADVERTISED_APP_FOUND = "ads:quality:advertised-app-found"
        const val STORE_NAVIGATION = "ads:quality:store-navigation"
        const val AUTO_REDIRECT = "ads:quality:auto-redirect"
        /**
         * The summary event's name is the prefix shared by the other three event names.
         */
        const val QUALITY_SUMMARY = "ads:quality"
    }

    object NavigationTypes {
        const val WEB = "web"
        const val DEEP_LINK = "deeplink"
        const val OVERLAY = "overlay"
        const val EXTERNAL = "external"
    }

    /**
     * Maximum number of app store URLs to include in analytics event parameters.
     */
    const val MAX_APP_STORE_URLS_IN_EVENT = 5

}
