/*
 * Collects what was learned about one ad: advertised app IDs with their store URLs and extraction
 * sources, navigation and overlay counts, advertiser and video details, and captured creative
 * media. Internal mutators fill in these findings. storeAppId checks that an ID is a package name
 * and keeps, for each ID, the source with the highest reliability rank. storeCreativeMedia merges
 * URL lists under a per-kind cap and keeps the first YouTube ID. Every update replaces a list or
 * map with a new one instead of changing it, and snapshot copies the current references into a new
 * instance.
 */
package adsmanager.core.adqualitykit.models

/**
 * Data model containing extracted ad information and quality metrics
 * 
 * Contains information extracted from ad creatives including:
 * - App store information (advertised app tracking)
 * - Video ad metrics 
 * - Advertiser information
 */
class AdQualityInfo(
    // Basic identification
    val adUnitId: String,
    val adType: AdQualityAdType,
    val networkName: String,
    val metadata: Map<String, Any>?,
    val timestamp: Long
) {

    // MARK: - App Store Information

    /** App Store IDs extracted from this ad */
    var appStoreIds: List<String> = emptyList()
        /**
         * Setters are internal, so code outside the module can read these values but cannot
         * replace them. Each update here assigns a new list rather than changing the old one.
         */
        internal set

    /** App Store URLs extracted from this ad */
    var appStoreUrls: List<String> = emptyList()
        internal set

    /** App store ID -> where it was extracted from (ExtractionSource) */
    var extractionSources: Map<String, String> = emptyMap()
        /**
         * storeAppId adds a new ID to this map and to appStoreIds in the same call, so the keys
         * here follow appStoreIds.
         */
        internal set

    /** App store ID -> number of external navigations counted for it */
    var externalNavigationCounts: Map<String, Int> = emptyMap()
        /**
         * countExternalNavigation does not check the ID and does not require it to be stored, so
         * this map can hold IDs that appStoreIds lacks.
         */
        internal set

    /** App store ID -> number of overlay presentations counted for it */
    var overlayPresentationCounts: Map<String, Int> = emptyMap()
        internal set

    // MARK: - Video Ad Information

    /** Video ad duration */
    var duration: Double? = null
        internal set

    // MARK: - Advertiser Information

    /** Advertiser domain */
    var advertiserDomain: String? = null
        internal set

    /** Advertiser link */
    var advertiserLink: String? = null
        internal set

    // MARK: - Creative Capture

    /** Video creative URLs */
    var creativeVideoUrls: List<String> = emptyList()
        internal set

    /** Creative page URLs */
    var creativePageUrls: List<String> = emptyList()
        internal set

    /** Creative image URLs */
    var creativeImageUrls: List<String> = emptyList()
        internal set

    /** YouTube video ID of the creative; the first one stored is kept */
    var creativeYouTubeId: String? = null
        internal set

    /** Sources that added creative media to this ad (CreativeCaptureSource) */
    var creativeCaptureSources: List<String> = emptyList()
        internal set

    /** Whether creative capture was attempted for this ad */
    var creativeCaptureAttempted: Boolean = false
        internal set

    /**
     * Merges new creative media, keeping at most [maxPerKind] URLs per kind, and records [source]
     * when anything changed. Returns whether anything changed.
     */
    internal fun storeCreativeMedia(
        source: String,
        videos: Collection<String>,
        pages: Collection<String>,
        images: Collection<String>,
        youTubeId: String?,
        maxPerKind: Int,
    ): Boolean {
        val before = listOf(creativeVideoUrls, creativePageUrls, creativeImageUrls)
        fun merged(current: List<String>, incoming: Collection<String>): List<String> {
            // Drops incoming URLs that are already stored. Duplicates within incoming itself are
            // kept: current [] with incoming [a, a] gives [a, a].
            val fresh = incoming.filterNot(current::contains)
            // Existing URLs are never displaced. For example, current [a, b] with incoming [b, c,
            // d] and maxPerKind 3 gives [a, b, c].
            return (current + fresh).take(maxPerKind)
        }
        creativeVideoUrls = merged(creativeVideoUrls, videos)
        creativePageUrls = merged(creativePageUrls, pages)
        creativeImageUrls = merged(creativeImageUrls, images)
        var changed = false
        // Only the first non-null YouTube ID is stored. Later IDs are ignored and do not count as
        // a change.
        if (creativeYouTubeId == null && youTubeId != null) {
            creativeYouTubeId = youTubeId
            changed = true
        }
        // If a list is already at its cap, new URLs are dropped. Nothing then changes, and the
        // source is not recorded.
        changed = changed || before != listOf(creativeVideoUrls, creativePageUrls, creativeImageUrls)
        // Each source is recorded once, in the order in which sources first changed something.
        if (changed && source !in creativeCaptureSources) {
            creativeCaptureSources = creativeCaptureSources + source
        }
        return changed
    }

    /**
     * String codes passed as the source argument of storeCreativeMedia and kept in
     * creativeCaptureSources.
     */
    object CreativeCaptureSource {
        const val BID_RESPONSE = "bid_response"
        const val PAGE = "page"
    }

    // MARK: - Extraction Source Codes

    object ExtractionSource {
        /** External navigation to the app store */
        const val EXTERNAL_NAVIGATION = "External_App_Store_Navigation"
        /** Play Store overlay */
        const val OVERLAY = "Play_Store_Overlay"
        /**
         * Ranked 90 by reliability, below navigation and overlay but above every HTML-derived
         * source.
         */
        const val AD_RESPONSE = "Ad_Response"
        /** A complete store URL in the creative HTML */
        const val HTML_URL_FULL = "HTML_URL_Full"
        /** A generic store URL in the creative HTML */
        const val HTML_URL_GENERIC = "HTML_URL_Generic"
        /** An ID pattern in the creative HTML */
        const val HTML_ID_PATTERN = "HTML_ID_Pattern"
    }

    // MARK: - Computed Properties

    /** Whether this ad has any advertised app information */
    val hasAdvertisedAppInfo: Boolean
        get() = appStoreIds.isNotEmpty()

    // MARK: - Snapshot

    /** A copy of this info with all accumulated findings */
    fun snapshot(): AdQualityInfo = AdQualityInfo(
        adUnitId = adUnitId,
        adType = adType,
        networkName = networkName,
        metadata = metadata,
        timestamp = timestamp,
    ).also { copy ->
        copy.appStoreIds = appStoreIds
        // The copy shares the current list and map objects. Because updates assign new ones,
        // findings added to this instance later do not appear in the copy.
        copy.appStoreUrls = appStoreUrls
        copy.extractionSources = extractionSources
        copy.externalNavigationCounts = externalNavigationCounts
        copy.overlayPresentationCounts = overlayPresentationCounts
        copy.advertiserDomain = advertiserDomain
        copy.advertiserLink = advertiserLink
        copy.duration = duration
        copy.creativeVideoUrls = creativeVideoUrls
        copy.creativePageUrls = creativePageUrls
        copy.creativeImageUrls = creativeImageUrls
        copy.creativeYouTubeId = creativeYouTubeId
        copy.creativeCaptureSources = creativeCaptureSources
        // The attempted flag is copied as well, so the snapshot tells a finished attempt that
        // found nothing apart from an ad that never tried.
        copy.creativeCaptureAttempted = creativeCaptureAttempted
    }

    // MARK: - Mutation Methods

    companion object {
        /** Android package name: dot-separated segments, at least two */
        private val packageNamePattern = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

        /** Whether the value is a package name of at most 255 characters */
        fun isValidPackageName(value: String): Boolean =
            value.length <= 255 && packageNamePattern.matches(value)

        /** Play Store web link for the app */
        fun playStoreUrl(appId: String): String = "https://play.google.com/store/apps/details?id=$appId"

        /** Precedence rank of an extraction source: higher wins */
        private fun reliability(source: String): Int = when (source) {
            // Navigation and overlay tie at 100, so whichever of the two was stored first stays,
            // because replacement needs a strictly higher rank.
            ExtractionSource.EXTERNAL_NAVIGATION -> 100
            ExtractionSource.OVERLAY -> 100
            ExtractionSource.AD_RESPONSE -> 90
            ExtractionSource.HTML_URL_FULL -> 60
            ExtractionSource.HTML_URL_GENERIC -> 40
            // Any other string ranks 20, below every named source, so it never replaces a known
            // source.
            ExtractionSource.HTML_ID_PATTERN -> 30
            else -> 20
        }
    }

    /**
     * Stores a valid app ID and its Play Store URL, keeping the most reliable extraction source
     * per ID. Returns whether the ID was new or its source was replaced.
     */
    internal fun storeAppId(appId: String, source: String): Boolean {
        var changed = false
        // An invalid ID returns false before anything is touched, including appStoreUrls.
        if (!isValidPackageName(appId)) return changed
        val existingSource = extractionSources[appId]
        // A new ID is appended in arrival order and always counts as a change.
        if (existingSource == null) {
            appStoreIds = appStoreIds + appId
            changed = true
        } else if (reliability(source) > reliability(existingSource)) {
            // Replacement needs a strictly higher rank. For example, HTML_ID_PATTERN (30) followed
            // by AD_RESPONSE (90) replaces the source and returns true; a later HTML_URL_FULL (60)
            // keeps AD_RESPONSE and returns false.
            changed = true
        }
        if (changed) {
            extractionSources = extractionSources + (appId to source)
        }

        // Store URL once per ID
        val storeUrl = playStoreUrl(appId)
        // For an ID that is already known, its URL is already present, so only a new ID adds a URL
        // here.
        if (storeUrl !in appStoreUrls) {
            appStoreUrls = appStoreUrls + storeUrl
        }
        return changed
    }

    /** Counts an external navigation to this app's store page */
    internal fun countExternalNavigation(appId: String) {
        // Adds one to the stored count, starting from 0 when the ID has no entry; the first call
        // for an ID stores 1.
        externalNavigationCounts = externalNavigationCounts +
            (appId to (externalNavigationCounts[appId] ?: 0) + 1)
    }

    /** Counts an overlay presentation of this app's store page */
    internal fun countOverlayPresentation(appId: String) {
        // Counts the same way as external navigations, in a separate map that is never merged with
        // that one.
        overlayPresentationCounts = overlayPresentationCounts +
            (appId to (overlayPresentationCounts[appId] ?: 0) + 1)
    }
}
