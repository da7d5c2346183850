/*
 * Tracks each shown ad as an AdQualityInfo session. It reads the ad's WebView pages and bid
 * response to find the advertised app and advertiser link, attributes store hand-offs caught by an
 * activity-start hook, and can block opens that fire while an untapped banner is on screen. Public
 * calls never touch session maps directly: they queue work through onProcessing on the single
 * processing executor, and each task republishes a snapshot map that getQualityInfo reads without
 * locking. View, watcher and WebView work runs on the main thread through onMain, and its results
 * hop back to the queue tagged with the ad key and creative id, so stale results are dropped. Tap
 * and fullscreen-shown marks sit under clickLock because the main thread, the queue and the hook
 * all read them.
 */
package adsmanager.core.adqualitykit

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.adqualitykit.config.DefaultAdQualityConfigurationProvider
import adsmanager.core.adqualitykit.models.AdQualityAdType
import adsmanager.core.adqualitykit.models.AdQualityInfo
import adsmanager.core.adqualitykit.monitors.ActivityStartHook
import adsmanager.core.adqualitykit.monitors.ActivityTracker
import adsmanager.core.adqualitykit.monitors.AdLinks
import adsmanager.core.adqualitykit.monitors.AdResponseApps
import adsmanager.core.adqualitykit.monitors.AutoRedirectFilter
import adsmanager.core.adqualitykit.monitors.BannerPageWatcher
import adsmanager.core.adqualitykit.monitors.BannerTouchProbe
import adsmanager.core.adqualitykit.monitors.CreativeAssets
import adsmanager.core.adqualitykit.monitors.FullscreenPageWatcher
import adsmanager.core.adqualitykit.monitors.MainThread
import adsmanager.core.adqualitykit.monitors.MediationAds
import adsmanager.core.adqualitykit.monitors.WebViewPages

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Ad-quality monitoring and advertiser attribution for shown ads
// fullscreen ads are attributed directly, banners only once tapped.

class AdQualityManager(
    private val processing: Executor,
    private val main: MainThread,
    private val now: () -> Long,
    private val samplingDraw: () -> Double = Math::random,
    private val removeActivityStartHook: () -> Unit = ActivityStartHook::uninstall,
    private val activityStartHook: ((Intent) -> Boolean) -> Boolean = ActivityStartHook::install
) {

    companion object {
        /**
         * Metadata key whose string value, together with the network name, identifies a creative
         * for capture dedup and asset lookup.
         */
        private const val CREATIVE_ID_KEY = "creative_id"

        /**
         * Caps capturedCreatives; past it the oldest identity is evicted in insertion order, so a
         * long-ago creative can be sampled again.
         */
        const val MAX_CAPTURED_CREATIVES = 2000

        /**
         * At most this many WebViews of one fullscreen creative are scripted per read attempt.
         */
        private const val MAX_CREATIVE_WEBVIEWS = 5

        /**
         * Decoded page results are cut to this many characters (64 × 1024 = 65,536), the same
         * length the default URL script cuts its own report to.
         */
        private const val MAX_PAGE_CONTENT = 64 * 1024

        // Lazily created on first access, processing runs on one low-priority daemon thread.
        @JvmStatic
        val shared: AdQualityManager by lazy {
            // The thread factory wraps each runnable so the priority is set from inside the new
            // thread, since Process.setThreadPriority with one argument acts on the calling
            // thread.
            val service = Executors.newSingleThreadExecutor { runnable ->
                Thread({
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                }, "AdQuality-processing").apply { isDaemon = true }
            }
            // Uses the real main looper and the wall clock; other executors, main-thread wrappers,
            // clocks, sampling draws and hook functions go in through the constructor.
            AdQualityManager(service, MainThread.Android, System::currentTimeMillis)
        }

        // Delays after which a fullscreen creative's pages are read.
        internal val CREATIVE_PAGE_READ_DELAYS_MS = longArrayOf(3_000L, 10_000L)

        /**
         * recordMediationAd ignores the bid response of any session whose networkName is in this
         * set, before reading media or app ids from it.
         */
        private val BID_RESPONSE_NOT_PER_AD = setOf("Unity Ads")

        @JvmStatic
        fun buildAdQualityParameters(qualityInfo: AdQualityInfo, keyPrefix: String): Map<String, Any> {
            // Delegates to AdQualityAnalytics so callers can build the same parameter map without
            // a manager instance.
            return AdQualityAnalytics.buildQualityParameters(qualityInfo, keyPrefix)
        }

        /**
         * Fullscreen ads are keyed by ad unit alone and banners by ad unit plus the view's
         * identity hash, so two banners of one unit get separate sessions; e.g. unit "u1" with a
         * view hashing to 42 gives "u1#42".
         */
        internal fun adKey(adUnitId: String, bannerView: View?): String =
            when (bannerView) {
                null -> adUnitId
                else -> "$adUnitId#${System.identityHashCode(bannerView)}"
            }

        // Default script that reports the links, store listings and package names of an ad page.
        private const val DEFAULT_URL_EXTRACTION_SCRIPT =
            "\n(function() {\n    var urls = [];\n    var click = null, clickArea = 0;\n    var frames = 0;\n    var storePattern = /(?:play\\.google\\.com(?:\\/|%2F)store(?:\\/|%2F)apps(?:\\/|%2F)details|market(?::|%3A)(?:\\/|%2F){2}details|intent(?::|%3A)(?:\\/|%2F){2}details)(?:\\?|%3F)[^\"'\\s<>|]*/gi;\n    var packagePattern = /package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+/gi;\n    // Templates keep their campaign, store link included, in plain data on window rather than in\n    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the\n    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by\n    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers\n    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in\n    // all, and long strings (inlined images) are cut. Only string values are kept, as \"key\":\"value\".\n    var globalsRead = 0, globalsBudget = 2000000;\n    function stringPairs(value) {\n        var pairs = [], visits = 5000, seen = new Set();\n        function walk(key, item, depth) {\n            if (--visits < 0) { return; }\n            if (typeof item === 'string') {\n                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));\n                return;\n            }\n            if (item === null || typeof item !== 'object' || depth > 8) { return; }\n            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }\n            if (typeof Node !== 'undefined' && item instanceof Node) { return; }\n            if (seen.has(item)) { return; }\n            seen.add(item);\n            var keys;\n            if (Array.isArray(item)) {\n                keys = [];\n                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }\n            } else {\n                keys = Object.keys(item);\n            }\n            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {\n                var d;\n                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }\n                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }\n            }\n        }\n        walk('', value, 0);\n        return pairs.join(',');\n    }\n    function readGlobals(view) {\n        if (!view) { return; }\n        var names = [];\n        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }\n        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {\n            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.\n            try {\n                var d = Object.getOwnPropertyDescriptor(view, names[i]);\n                if (!d || !('value' in d)) { continue; }\n                var v = d.value;\n                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }\n                var text = typeof v === 'string' ? v : stringPairs(v);\n                globalsRead++;\n                if (!text || text.length < 20) { continue; }\n                if (text.length > 200000) { text = text.slice(0, 200000); }\n                globalsBudget -= text.length;\n                var store = text.replace(/\\\\\\//g, '/').match(storePattern) || [];\n                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }\n                var packages = text.match(packagePattern) || [];\n                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }\n            } catch (e) {}\n        }\n    }\n    function read(doc, depth) {\n        var links = doc.getElementsByTagName('a');\n        for (var i = 0; i < links.length; i++) {\n            var href = links[i].href;\n            if (!href) { continue; }\n            if (i < 100) { urls.push('LINK: ' + href); }\n            var box = links[i].getBoundingClientRect();\n            var area = box.width * box.height;\n            if (area > clickArea) { click = href; clickArea = area; }\n        }\n        var scripts = doc.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }\n        }\n        var html = doc.documentElement ? doc.documentElement.outerHTML : '';\n        if (html.length > 2000000) { html = html.slice(0, 2000000); }\n        var store = html.match(storePattern) || [];\n        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }\n        var packages = html.match(packagePattern) || [];\n        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }\n        readGlobals(doc.defaultView);\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    if (click) { urls.unshift('CLICK: ' + click); }\n    var report = urls.join(' | ');\n    return report.length > 0 ? report.slice(0, 65536) : null;\n})();\n"

        // Script that reports the media URLs of a fullscreen creative's page.
        private const val READ_CREATIVE_SCRIPT =
            "\n(function() {\n    var lines = [];\n    var frames = 0;\n    var sawStream = false;\n    var mediaPattern = /\\.(?:mp4|webm|m3u8|mov|m4v|html?|zip)(?:[?#]|\$)|js_load\\.js|googlevideo\\.com\\/videoplayback/i;\n    var streamPattern = /googlevideo\\.com(?:\\/|%2F)videoplayback[^\"'\\s<>|]*/gi;\n    function add(kind, url) {\n        if (lines.length >= 80 || !url) { return; }\n        url = String(url);\n        if (url.indexOf('http') !== 0) { return; }\n        lines.push(kind + ': ' + url.slice(0, 2048));\n        if (url.indexOf('googlevideo.com') >= 0) { sawStream = true; }\n    }\n    function read(doc, depth) {\n        var videos = doc.getElementsByTagName('video');\n        for (var i = 0; i < videos.length && i < 10; i++) {\n            add('VIDEO', videos[i].currentSrc || videos[i].src);\n            add('POSTER', videos[i].poster);\n            var sources = videos[i].getElementsByTagName('source');\n            for (var j = 0; j < sources.length && j < 5; j++) { add('VIDEO', sources[j].src); }\n        }\n        try {\n            var entries = doc.defaultView.performance.getEntriesByType('resource');\n            for (var i = 0; i < entries.length && i < 300; i++) {\n                if (mediaPattern.test(entries[i].name)) { add('MEDIA', entries[i].name); }\n            }\n        } catch (e) {}\n        var images = [].slice.call(doc.images, 0, 200).filter(function (image) {\n            return image.naturalWidth * image.naturalHeight >= 90000;\n        }).sort(function (a, b) {\n            return b.naturalWidth * b.naturalHeight - a.naturalWidth * a.naturalHeight;\n        });\n        for (var i = 0; i < images.length && i < 2; i++) { add('IMAGE', images[i].currentSrc || images[i].src); }\n        if (!sawStream) {\n            var scripts = doc.getElementsByTagName('script');\n            for (var i = 0; i < scripts.length && i < 50 && !sawStream; i++) {\n                var text = (scripts[i].text || '').slice(0, 2000000);\n                var streams = text.match(streamPattern) || [];\n                for (var j = 0; j < streams.length && j < 3 && lines.length < 80; j++) {\n                    lines.push('STREAM: ' + streams[j].slice(0, 2048));\n                    sawStream = true;\n                }\n            }\n        }\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    return lines.length > 0 ? lines.join('\\n') : null;\n})();\n"
    }

    // True once the first ad has been monitored; recordAdClosed does nothing before that.
    @Volatile
    private var hasMonitoredAnAd = false

    private val logger = AdQualityLogger(AdQualityLogger.Component.SHOW)

    /**
     * Most methods read this once into a local, so one call works against one provider even if
     * setConfigurationProvider swaps it meanwhile.
     */
    @Volatile
    var configProvider: AdQualityConfigurationProvider = DefaultAdQualityConfigurationProvider()
        private set

    @Volatile
    private var analytics = AdQualityAnalytics(null)
    /**
     * Flips to true once, in setupMonitoring; the compare-and-set keeps the lifecycle callbacks
     * from being registered twice.
     */
    private val monitoringSetup = AtomicBoolean(false)

    val isMonitoringSetup: Boolean get() = monitoringSetup.get()

    fun setConfigurationProvider(provider: AdQualityConfigurationProvider) {
        // A new provider can turn the features that need the hook on or off, so the hook is
        // resynced, but only after setup, because setupMonitoring syncs it itself.
        configProvider = provider
        if (isMonitoringSetup) syncActivityStartHook()
    }

    // Installs the activity-start hook while a feature needs it and removes it once none does.
    // Guarded against concurrent install/remove, see hookLock.
    private var hookRequested = false
    private val hookLock = Any()

    private fun syncActivityStartHook() {
        synchronized(hookLock) {
            val config = configProvider
            // E.g. an enabled kit with only overlay monitoring on gives wanted = true; disabling
            // the whole kit later gives false and removes the hook.
            val wanted = config.isEnabled &&
                (config.isExternalNavigationMonitoringEnabled ||
                    config.isOverlayMonitoringEnabled)
            // Only a change is acted on, so repeated calls never install twice and never uninstall
            // a hook this manager did not ask for.
            if (wanted != hookRequested) {
                hookRequested = wanted
                // The hook hands each intent to onActivityStart, which answers false only for an
                // auto-redirect it blocks.
                if (wanted) activityStartHook(::onActivityStart)
                else removeActivityStartHook()
            }
        }
    }

    fun setAnalyticsHandler(handler: AdQualityAnalyticsHandler?) {
        // The wrapper is replaced whole; queued tasks read the field when they run, so they use
        // whichever handler is current then.
        analytics = AdQualityAnalytics(handler)
    }

    // Ad state is mutated only on the single-thread processing queue. Each task finishes by
    // republishing `snapshots`, which getQualityInfo reads instead of the live maps.
    private val activeAds = linkedMapOf<String, AdQualityInfo>()
    /**
     * Banners kept only for auto-redirect reports while banner monitoring is off; allowNavigation
     * looks here after activeAds.
     */
    private val redirectOnlyBanners = hashMapOf<String, AdQualityInfo>()
    /**
     * Creative ids shown within each session. A page result counts only if its id is in its key's
     * set, so a banner refreshed with refresh events off keeps accepting results from every
     * creative of the session.
     */
    private val creativesOfSession = hashMapOf<String, MutableSet<Long>>()

    /**
     * Replaced whole and never changed in place, so readers get one consistent map without a lock.
     */
    @Volatile
    private var snapshots: Map<String, AdQualityInfo> = emptyMap()

    /**
     * Registered as lifecycle callbacks in setupMonitoring; supplies the top resumed activity and
     * the resume listeners used to find a fullscreen ad's own activity.
     */
    private val activityTracker = ActivityTracker()

    // Removed when the ad closes. Touched only on the main thread.

    private val fullscreenWatchers = hashMapOf<String, FullscreenPageWatcher>()
    /**
     * Resume listeners still waiting for a fullscreen ad's activity, kept so a close or a new show
     * can unregister them.
     */
    private val pendingAdActivities = hashMapOf<String, (Activity) -> Unit>()
    private val bannerWatchers = hashMapOf<String, BannerPageWatcher>()
    /**
     * Weak keys let the WebViews be collected; one set is shared by every BannerPageWatcher.
     */
    private val readBannerWebViews =
        Collections.newSetFromMap(WeakHashMap<WebView, Boolean>())

    // Pending creative page reads of fullscreen ads.
    // Keyed by the ad's key and touched only on the main thread.
    private val creativePageReads = hashMapOf<String, CreativePageRead>()

    // A banner's tap is remembered by watching its own touches, so the mark belongs to that one
    // banner. Shared between the auto-redirect guard and global store-navigation attribution.

    private val clickLock = Any()
    /**
     * Keys of banners touched since focus last returned; endClick clears them all at once.
     */
    private val tappedBanners = linkedSetOf<String>()
    /**
     * Keys of fullscreen ads between monitorAd and recordAdClosed; while any is present, no banner
     * is treated as the source of an auto-redirect.
     */
    private val fullscreenAdsShown = linkedSetOf<String>()
    /**
     * Weak so a dropped banner view is not held; an entry whose view is gone fails every identity
     * check and is skipped.
     */
    private val bannerViews = hashMapOf<String, WeakReference<View>>()
    /**
     * Pairs the view with its watcher, so a replaced or closed banner's listeners are removed from
     * the view they were added to.
     */
    private val focusWatchers = hashMapOf<String, Pair<WeakReference<View>, ClickEndWatcher>>()
    private val redirectFilter = AutoRedirectFilter()

    /**
     * Each monitorAd call takes the next id, starting at 1, so results from an earlier show under
     * the same key can be told apart.
     */
    private val creativeIds = AtomicLong()

    /**
     * The host's package, added on the queue during setup; never attributed as an advertised app.
     */
    private val hostAppIds = linkedSetOf<String>()
    /**
     * Maps an ad key to the creative id whose capture is running; a page or bid result stores
     * media only while its id still matches.
     */
    private val creativeCaptures = hashMapOf<String, Long>()

    // Creative identities already captured, bounded by MAX_CAPTURED_CREATIVES.
    private val capturedCreatives = linkedSetOf<String>()

    /**
     * Failures are logged by class name only and never stop the queue. The snapshot is republished
     * after every task, failed or not, so changes a task made before throwing become visible.
     */
    private fun onProcessing(block: () -> Unit) {
        processing.execute {
            try {
                block()
            } catch (t: Throwable) {
                logger.error("ad quality processing failed error=%s", t.javaClass.simpleName)
            }
            // Built on the processing thread, where the maps are mutated, then published through
            // the volatile field.
            val state = activeAds.entries.associate { (key, info) -> key to info.snapshot() }
            snapshots = state
        }
    }

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on main, so the caller's own main-thread work stays in order;
        // otherwise it posts.
        if (main.isCurrent) {
            block()
        } else {
            main.post(block)
        }
    }

    fun setupMonitoring(context: Context) {
        // A disabled kit logs only if setup never happened and leaves an existing setup in place.
        if (!configProvider.isEnabled) {
            if (!isMonitoringSetup) {
                logger.info("ad quality monitoring off reason=disabled")
            }
            return
        }
        // A context whose applicationContext is not an Application leaves monitoring unset.
        val app = context.applicationContext as? Application ?: return
        if (monitoringSetup.compareAndSet(false, true)) {
            logger.info("ad quality monitoring started")
            // Set before the hook is installed below, so onActivityStart can already recognise the
            // host's own intents.
            ownPackage = app.packageName
            // hostAppIds belongs to the processing queue, so the package is added there rather
            // than here.
            onProcessing { hostAppIds.add(app.packageName) }
            onMain {
                app.registerActivityLifecycleCallbacks(activityTracker)
            }
        }
        // Runs on every call, not only the first, so config changes picked up here install or
        // remove the hook.
        syncActivityStartHook()
    }

    // The host app's package, set once during monitoring setup.
    @Volatile
    private var ownPackage: String? = null

    // Call once per shown ad. Banner callers pass the view.

    @JvmOverloads
    fun monitorAd(
        adUnitId: String,
        adType: AdQualityAdType,
        adNetworkName: String,
        metadata: Map<String, Any>? = null,
        activity: Activity? = null,
        bannerView: View? = null
    ) {
        val config = configProvider
        val isBanner = adType == AdQualityAdType.BANNER
        // E.g. a banner with banner monitoring off but auto-redirect detection on still passes,
        // while an UNKNOWN ad or a disabled kit returns before any state changes.
        val isEnabled = config.isEnabled &&
            adType != AdQualityAdType.UNKNOWN &&
            (adType != AdQualityAdType.BANNER ||
                config.isBannerMonitoringEnabled ||
                config.isAutoRedirectDetectionEnabled)
        if (!isEnabled) {
            return
        }
        // Set even for ads dropped later in this call, so from here on recordAdClosed does its
        // cleanup.
        hasMonitoredAnAd = true

        (activity ?: bannerView?.context)?.let { setupMonitoring(it) }
        logger.debug("ad quality monitoring ad ad_unit=%s ad_type=%s", adUnitId, adType.name)

        val timestamp = now()
        val creativeId = creativeIds.incrementAndGet()
        // Only a banner's view goes into the key; a view passed with a fullscreen ad is ignored.
        val key = adKey(adUnitId, bannerView.takeIf { isBanner })

        if (isBanner && bannerView != null) {
            // A new show of the banner forgets any earlier tap on its key.
            withClickState { tappedBanners.remove(key) }
            onMain { trackBannerView(bannerView, key) }
        } else if (!isBanner) {
            // Marked right away, so a close that arrives first removes the mark and the queued
            // page reads below find it missing.
            withClickState { fullscreenAdsShown.add(key) }
            // Drops a pending creative read from a previous show; its delayed tasks then find a
            // different entry, or none, and do nothing.
            onMain { creativePageReads.remove(key) }
        }
        // When banner monitoring is off but auto-redirect detection is on, the banner is only
        // kept for auto-redirect reports, never as an ad-quality record.
        if (isBanner && !config.isBannerMonitoringEnabled) {
            // Without a view there is no on-screen banner to check, so nothing is recorded.
            if (bannerView != null) {
                onProcessing {
                    redirectOnlyBanners[key] = AdQualityInfo(
                        adUnitId, adType, adNetworkName, metadata, timestamp
                    )
                }
            }
            return
        }
        onProcessing {
            if (isBanner) {
                // A banner without its view is ignored while the ad unit already has a banner session.
                if (bannerView == null &&
                    activeAds.values.any { it.adUnitId == adUnitId && it.adType == AdQualityAdType.BANNER }
                ) {
                    // Keeps a viewless call from adding a separate session keyed by the bare ad
                    // unit alongside the view-keyed one.
                    return@onProcessing
                }
                // With refresh events on, a new creative in an existing banner session ends the
                // old session first, firing its summary, and a fresh record replaces it.
                activeAds[key]?.takeIf { config.isBannerRefreshEventsEnabled }?.let {
                    finalizeAdSession(key, it, timestamp)
                }
            }
            // Otherwise an existing banner session is kept and only gains the new creative id.
            if (!isBanner || activeAds[key] == null || config.isBannerRefreshEventsEnabled) {
                activeAds[key] = AdQualityInfo(
                    adUnitId,
                    adType,
                    adNetworkName,
                    metadata,
                    timestamp
                )
                creativesOfSession[key] = linkedSetOf()
            }
            creativesOfSession[key]?.add(creativeId)

            // Fullscreen pages are read once the ad's own activity is resumed.
            if (adType.isFullscreen && config.isWebViewMonitoringEnabled) {
                // Checked again on main, so the read is skipped if recordAdClosed ran in between.
                onMain {
                    if (withClickState { fullscreenAdsShown.contains(key) }) {
                        readFullscreenPages(key, creativeId, activity)
                    }
                }
            }
            // Interstitial/rewarded creative capture runs as its own opt-in watch,
            // independent of the page scan above.
            if (adType.isFullscreen &&
                startsCreativeCapture(key, creativeId, adNetworkName, metadata) &&
                config.isCreativeCaptureViewReadingEnabled
            ) {
                onMain {
                    if (withClickState { fullscreenAdsShown.contains(key) }) {
                        scheduleCreativePageReads(key, creativeId, activity)
                    }
                }
            }
            if (isBanner &&
                bannerView != null &&
                config.isBannerWebViewMonitoringEnabled
            ) {
                // Not gated on fullscreenAdsShown; readBannerPage itself checks that the view is
                // still tracked for the key.
                onMain { readBannerPage(key, creativeId, bannerView) }
            }
        }
    }

    @JvmOverloads
    fun recordAdClosed(adUnitId: String, bannerView: View? = null) {
        if (!hasMonitoredAnAd) {
            return
        }
        val key = adKey(adUnitId, bannerView)
        // Cleared synchronously, so main-thread and hook checks stop treating the ad as shown
        // before the queued cleanup runs.
        withClickState {
            tappedBanners.remove(key)
            fullscreenAdsShown.remove(key)
        }
        onMain {
            stopFullscreenPages(key)
            untrackBannerViews(adUnitId, bannerView)
        }

        val timestamp = now()
        onProcessing {
            when (bannerView) {
                // A viewless close drops every redirect-only banner of the unit.
                null -> redirectOnlyBanners.values.removeAll { it.adUnitId == adUnitId }
                else -> redirectOnlyBanners.remove(key)
            }
            // E.g. unit "u1" with banners "u1#7" and "u1#9" and no view: activeAds has no key
            // "u1", so both sessions are closed.
            val closedKeys = when {
                activeAds[key] != null || bannerView != null -> listOf(key)
                else -> activeAds.filterValues { it.adUnitId == adUnitId }.keys.toList()
            }
            for (closedKey in closedKeys) {
                val info = activeAds.remove(closedKey) ?: continue
                creativesOfSession.remove(closedKey)
                creativeCaptures.remove(closedKey)
                withClickState { tappedBanners.remove(closedKey) }
                // The summary is skipped if the kit was disabled after the ad was shown, though
                // the session is still removed.
                if (configProvider.isEnabled) finalizeAdSession(closedKey, info, timestamp)
            }
        }
    }

    @JvmOverloads
    fun recordMediationAd(mediationAd: Any, adUnitId: String, bannerView: View? = null) {
        val config = configProvider
        // Banner bid responses are read only when banner monitoring and banner network signals are
        // both on.
        if (!config.isEnabled ||
            (bannerView != null &&
                (!config.isBannerMonitoringEnabled || !config.isBannerAdNetworkSignalsEnabled)))
            return
        val key = adKey(adUnitId, bannerView)
        onProcessing {
            // The queue is first in, first out, so a session exists here only if monitorAd queued
            // its task before this call; otherwise the response is dropped.
            val info = activeAds[key] ?: return@onProcessing
            if (info.networkName in BID_RESPONSE_NOT_PER_AD) {
                return@onProcessing
            }
            val bidResponse = MediationAds.bidResponse(mediationAd) ?: return@onProcessing
            val responseText = AdResponseApps.texts(bidResponse)

            // While a capture runs for the key, media found in the response and in texts nested in
            // it are stored, and the attempt is marked even if nothing is found.
            if (key in creativeCaptures) {
                info.creativeCaptureAttempted = true
                val assets = creativeAssets(info)
                assets.addFrom(responseText + CreativeAssets.nestedTexts(responseText))
                storeCreativeMedia(info, "bid_response", assets)
            }

            // Attributed only when exactly one app id other than the host's is found; none or
            // several leaves the session unchanged.
            val appId = (AdResponseApps.extract(responseText) - hostAppIds)
                .singleOrNull() ?: return@onProcessing
            storeAppIdAndFireEvent(appId, "Ad_Response", info)
        }
    }

    @JvmOverloads
    fun getQualityInfo(adUnitId: String, bannerView: View? = null): AdQualityInfo? {
        if (!configProvider.isEnabled) {
            return null
        }
        // Only the published snapshot is read, so the answer reflects finished tasks, not calls
        // still waiting on the queue.
        val published = snapshots
        published[adKey(adUnitId, bannerView)]?.let { return it }
        if (bannerView != null) return null

        // A viewless lookup falls back to the unit's first session in insertion order, which may
        // be a banner.
        return published.values.firstOrNull { it.adUnitId == adUnitId }
    }

    // Decides whether this shown ad starts a creative capture, and records it when it does.
    private fun startsCreativeCapture(
        key: String,
        creativeId: Long,
        networkName: String,
        metadata: Map<String, Any>?
    ): Boolean {
        // Any earlier capture of the key is dropped first, so a late result from the previous
        // creative no longer matches.
        creativeCaptures.remove(key)
        val config = configProvider
        if (!config.isCreativeCaptureEnabled) {
            return false
        }
        val identity = creativeIdentity(networkName, metadata)
        // A creative already captured is not sampled again; creatives without an identity are
        // never skipped this way.
        if (identity != null && identity in capturedCreatives) {
            return false
        }
        // Only a sampled share of shown ads is captured.
        val samplingRate = config.creativeCaptureSamplingRate
        // A NaN rate never captures. Math.random draws from [0, 1), so a rate of 0.25 captures
        // draws below 0.25, zero or less never captures, and 1 or more always does.
        if (samplingRate.isNaN() || samplingDraw() >= samplingRate) {
            return false
        }
        creativeCaptures[key] = creativeId
        return true
    }

    private fun creativeIdentity(networkName: String, metadata: Map<String, Any>?): String? {
        val creativeId = metadata?.get(CREATIVE_ID_KEY) as? String
            ?: return null
        // Missing, non-string or empty ids give no identity, so such creatives are never
        // deduplicated.
        if (creativeId.isEmpty()) return null
        // The network name and the id are joined by a NUL character, so different pairs give
        // different strings unless the network name itself holds one.
        return "$networkName\u0000$creativeId"
    }

    private fun creativeAssets(info: AdQualityInfo) = CreativeAssets(
        info.networkName,
        info.metadata?.get(CREATIVE_ID_KEY) as? String
    )

    private fun storeCreativeMedia(
        info: AdQualityInfo,
        source: String,
        assets: CreativeAssets
    ) {
        // Nothing is stored for empty assets.
        if (assets.isEmpty) return
        // If info.storeCreativeMedia returns false, processing stops here: no log line and no
        // dedup entry.
        if (!info.storeCreativeMedia(
                source,
                assets.videos,
                assets.pages,
                assets.images,
                assets.youTubeId,
                3
            )
        ) return
        logger.debug(
            "ad quality creative captured source=%s videos=%d",
            source,
            info.creativeVideoUrls.size
        )
        // The creative counts as captured, and is not sampled again, only once the session holds a
        // video, page or YouTube id; images alone don't count.
        if (info.creativeVideoUrls.isNotEmpty() ||
            info.creativePageUrls.isNotEmpty() ||
            info.creativeYouTubeId != null
        ) {
            creativeIdentity(info.networkName, info.metadata)?.let {
                capturedCreatives.add(it)
                // Evicts the oldest identity, keeping the set at MAX_CAPTURED_CREATIVES.
                if (capturedCreatives.size > MAX_CAPTURED_CREATIVES) {
                    capturedCreatives.remove(capturedCreatives.first())
                }
            }
        }
    }

    // Guarded by creativeId: a read for an earlier creative under the same key must not be
    // stored against a newer one.
    private fun handleCreativePage(key: String, creativeId: Long, result: String) {
        val info = activeAds[key]?.takeIf { creativeCaptures[key] == creativeId } ?: return
        // The script's reply arrives JSON-encoded; null or undecodable replies are dropped, and
        // the decoded text is cut to MAX_PAGE_CONTENT.
        val html = WebViewPages.decodeJsonString(result)?.take(MAX_PAGE_CONTENT) ?: return
        val assets = creativeAssets(info)
        assets.addFrom(listOf(html))
        storeCreativeMedia(info, "page", assets)
    }

    private fun finalizeAdSession(key: String, info: AdQualityInfo, endedAt: Long) {
        // Duration is in seconds; e.g. shown at 10,000 ms and closed at 13,500 ms gives (13,500 −
        // 10,000) / 1000 = 3.5.
        info.duration = (endedAt - info.timestamp) / 1000.0
        if (configProvider.isAnalyticsQualitySummaryEnabled) {
            analytics.fireQualitySummary(info)
        }
        logger.debug("ad quality session ended key=%s", key)
    }

    private fun storeAppIdAndFireEvent(appId: String, source: String, info: AdQualityInfo) {
        // A host app never counts as the advertised app.
        if (appId in hostAppIds) return
        // The event fires only when info.storeAppId returns true for this id and source and the
        // event is enabled in the config.
        if (info.storeAppId(appId, source) &&
            configProvider.isAnalyticsAdvertisedAppFoundEnabled
        ) {
            analytics.fireAdvertisedAppFound(appId, source, info)
        }
    }

    private fun pageScript(): String =
        configProvider.urlExtractionScript.ifEmpty { DEFAULT_URL_EXTRACTION_SCRIPT }

    private fun recordAdvertiserLink(content: String, info: AdQualityInfo) {
        // The first link wins: once advertiserLink is set, later pages don't change it.
        if (!configProvider.isAdvertiserReportingEnabled ||
            info.advertiserLink != null
        ) return
        val raw = AdLinks.clickLink(content) ?: return
        val destination = AdLinks.destination(raw)
        when (destination.substringBefore(':', "").lowercase(Locale.ROOT)) {
            "http", "https" -> {
                info.advertiserLink = AdLinks.withoutQuery(destination).take(256)
                // Store listings keep the link but no domain, since the domain would be the
                // store's own.
                if (AdLinks.playStoreApp(destination) == null) {
                    info.advertiserDomain = AdLinks.host(destination)
                }
            }
        }
    }

    /**
     * If an activity other than the one the ad was shown from is already top resumed, it is taken
     * as the ad's own and read at once; otherwise the next such resume triggers the read and the
     * listener unregisters itself.
     */
    private fun readFullscreenPages(key: String, creativeId: Long, shownFrom: Activity?) {
        // Clears the key's previous watcher, resume listener and pending creative read first.
        stopFullscreenPages(key)
        // The creative may already be on screen.
        activityTracker.topResumed()?.takeIf { it !== shownFrom }?.let {
            readFullscreenPagesWatch(this, key, creativeId, it)
            return
        }
        val listener: (Activity) -> Unit = { activity ->
            if (activity !== shownFrom) {
                pendingAdActivities.remove(key)?.let(activityTracker::removeResumeListener)
                readFullscreenPagesWatch(this, key, creativeId, activity)
            }
        }
        pendingAdActivities[key] = listener

        activityTracker.addResumeListener(listener)
    }

    private fun readFullscreenPagesWatch(manager: AdQualityManager, key: String, creativeId: Long, activity: Activity) {
        val root = activity.window?.decorView ?: return
        manager.logger.debug("ad quality reading pages key=%s activity=%s", key, activity.javaClass.name)
        // The watcher's results go to the processing queue with this creative id, where
        // handlePageResult checks them against the session.
        manager.fullscreenWatchers[key] = FullscreenPageWatcher(
            root,
            manager::pageScript
        ) { result -> manager.onProcessing { manager.handlePageResult(key, creativeId, result) } }
            .apply { start() }
    }

    private fun stopFullscreenPages(key: String) {
        // Also called from recordAdClosed, so a closed ad leaves no watcher or listener behind.
        fullscreenWatchers.remove(key)?.stop()
        pendingAdActivities.remove(key)?.let(activityTracker::removeResumeListener)
        // Reading ends with the fullscreen ad itself.
        creativePageReads.remove(key)
    }

    // --- creative capture ---

    // Reads the fullscreen creative's WebViews for media after each delay while the read is still current.
    private fun scheduleCreativePageReads(key: String, creativeId: Long, shownFrom: Activity?) {
        // A fresh object per call; the delayed tasks compare by identity, so they run only while
        // this object is still the key's current read.
        val read = CreativePageRead(creativeId, shownFrom?.let(::WeakReference))
        creativePageReads[key] = read
        // E.g. delays of 3,000 and 10,000 ms give two attempts; if the key is closed or shown
        // again before 3 s, both do nothing.
        for (delay in CREATIVE_PAGE_READ_DELAYS_MS) {
            main.postDelayed(delay) {
                if (creativePageReads[key] === read) {
                    readCreativePages(key, read)
                }
            }
        }
    }

    private fun readCreativePages(key: String, read: CreativePageRead) {
        // The ad's activity is the first one resumed over the activity it was shown from.
        val activity = activityTracker.topResumed()?.takeIf { it !== read.shownFrom?.get() } ?: return
        // The first successful attempt pins the ad's activity; a later attempt that finds another
        // activity on top skips reading.
        if (read.adActivity == null) {
            read.adActivity = WeakReference(activity)
        } else if (read.adActivity?.get() !== activity) {
            return
        }
        val root = activity.window?.decorView ?: return
        onProcessing {
            // Marked attempted only while this read's creative is still the key's current capture.
            activeAds[key]?.takeIf { creativeCaptures[key] == read.creativeId }
                ?.creativeCaptureAttempted = true
        }
        val pages = WebViewPages.collect(root)
        for (page in pages.take(MAX_CREATIVE_WEBVIEWS)) {
            // Each WebView's reply is handled on the queue, where handleCreativePage checks the
            // creative id again.
            WebViewPages.read(page, READ_CREATIVE_SCRIPT) { result ->
                onProcessing { handleCreativePage(key, read.creativeId, result) }
            }
        }
    }

    // --- banner pages ---

    private fun readBannerPage(key: String, creativeId: Long, bannerView: View) {
        // The previous watcher for the key is stopped even if the view check below then bails.
        bannerWatchers.remove(key)?.stop()
        // Bail when this view is no longer the one tracked for the key.
        bannerViews[key]?.takeIf { it.get() === bannerView } ?: return
        val watcher = BannerPageWatcher(
            bannerView,
            readBannerWebViews,
            this::pageScript
        ) { result -> onProcessing { handlePageResult(key, creativeId, result) } }
        watcher.start()
        bannerWatchers[key] = watcher
    }

    private fun handlePageResult(key: String, creativeId: Long, result: String) {
        // A result counts for any creative of the current session, not only the newest one.
        val info = activeAds[key]?.takeIf { creativesOfSession[key]?.contains(creativeId) == true }
            ?: return
        val html = WebViewPages.decodeJsonString(result)?.take(MAX_PAGE_CONTENT) ?: return
        val appIds = AdLinks.parseAppIds(html, configProvider, hostAppIds)
        // Pages with neither an app id nor a click link leave the session as it is.
        if (appIds.isEmpty() && AdLinks.clickLink(html) == null) {
            return
        }
        logger.debug("ad quality page read key=%s apps=%d", key, appIds.size)
        recordAdvertiserLink(html, info)
        for ((appId, source) in appIds) {
            storeAppIdAndFireEvent(appId, source, info)
        }
    }

    /**
     * Returns true to let the start through and false only for a blocked auto-redirect; an intent
     * without a data URI always passes.
     */
    private fun onActivityStart(intent: Intent): Boolean {
        val config = configProvider
        if (!config.isEnabled) return true
        val url = intent.dataString ?: return true
        // Own deliveries bypass the gates and never fire.
        val ownPackage = this.ownPackage
        // Intents addressed to the host's own package or component pass untouched.
        if (ownPackage != null && (
                intent.component?.packageName == ownPackage ||
                    intent.`package` == ownPackage
                )
        ) {
            return true
        }
        // A store link to this app itself is not an ad.
        val playStoreTarget = AdLinks.playStoreApp(url)
        if (playStoreTarget != null && playStoreTarget == ownPackage) {
            return true
        }
        if (playStoreTarget != null) {
            // Reading the extra can throw on malformed extras; a failure reads as false.
            val overlayIntended = runCatching { intent.getBooleanExtra("overlay", false) }
                .getOrDefault(false)
            val inline = AdLinks.isInlineInstall(url, overlayIntended)
            // An inline store install is counted as an overlay when that is enabled and always
            // passes, skipping the navigation and auto-redirect checks.
            if (inline) {
                if (config.isOverlayMonitoringEnabled) {
                    onProcessing { handleOverlayPresentation(playStoreTarget) }
                }
                return true
            }
        }
        if (!config.isExternalNavigationMonitoringEnabled) {
            return true
        }

        // The auto-redirect check reads views and bannerViews, which belong to the main thread, so
        // off main it is skipped and the start passes.
        if (!main.isCurrent) {
            if (config.isAutoRedirectDetectionEnabled) {
                logger.debug("ad quality auto-redirect check skipped reason=OFF_MAIN_THREAD")
            }
        } else if (!allowNavigation(url, playStoreTarget)) {
            logger.info("ad quality blocked an auto-redirect")
            return false
        }
        // Only store links are attributed; other external opens go only through the redirect
        // check.
        playStoreTarget?.let { target ->
            onProcessing { handleExternalNavigation(target) }
        }
        return true
    }

    private fun handleExternalNavigation(appId: String) {
        logger.debug("ad quality store hand-off app=%s", appId)
        // Each attributed ad gets the app id if it is new for it, an external-navigation count
        // and, when enabled, a store-navigation event.
        for (info in adsForGlobalAttribution()) {
            storeAppIdAndFireEvent(
                appId = appId,
                source = "External_App_Store_Navigation",
                info = info
            )
            info.countExternalNavigation(appId)
            if (configProvider.isAnalyticsStoreNavigationEnabled) {
                analytics.fireStoreNavigation(appId, "external", info)
            }
        }
    }

    private fun handleOverlayPresentation(appId: String) {
        logger.debug("ad quality store install sheet app=%s", appId)
        // Same attribution as handleExternalNavigation, counted as an overlay presentation
        // instead.
        for (info in adsForGlobalAttribution()) {
            storeAppIdAndFireEvent(
                appId = appId,
                source = "Play_Store_Overlay",
                info = info
            )
            info.countOverlayPresentation(appId)
            if (configProvider.isAnalyticsStoreNavigationEnabled) {
                analytics.fireStoreNavigation(appId, "overlay", info)
            }
        }
    }

    // The click state lives under its own lock; taps arrive on main while the processing
    // queue and the activity-start hook read it.
    private inline fun <T> withClickState(body: () -> T): T = synchronized(clickLock) { body() }

    /**
     * Reads under clickLock because the processing queue calls this while main-thread touches
     * change the set.
     */
    private fun isTapped(key: String): Boolean = withClickState { key in tappedBanners }

    private fun endClick() {
        // Clears every banner's tap, not only the one whose window regained focus.
        withClickState { tappedBanners.clear() }
    }

    private fun trackBannerView(bannerView: View, key: String) {
        bannerViews[key] = WeakReference(bannerView)
        // The touch probe attaches on a later main-thread pass, and only if the view is still the
        // one tracked for the key by then.
        main.post {
            if (bannerViews[key]?.get() === bannerView) {
                BannerTouchProbe.attach(bannerView) { recordBannerTouch(bannerView) }
            }
        }

        val existing = focusWatchers[key]?.first?.get()
        // Tracking the same view again keeps its existing watcher.
        if (existing === bannerView) return

        // A different view under the key has its old watcher's listeners removed before the new
        // watcher starts.
        focusWatchers.remove(key)?.let { (reference, watcher) ->
            reference.get()?.let(watcher::stop)
        }

        focusWatchers[key] = WeakReference(bannerView) to ClickEndWatcher().apply {
            start(bannerView)
        }
    }

    private fun untrackBannerViews(adUnitId: String, bannerView: View?) {
        val closingKey = adKey(adUnitId, bannerView)
        // A viewless close drops every banner key of the unit, e.g. "u1#7" and "u1#9" for unit
        // "u1"; with a view only its own key goes.
        val keys = bannerViews.keys.filter { key ->
            if (bannerView == null) key.startsWith("$adUnitId#") else key == closingKey
        }
        keys.forEach { key ->
            bannerViews.remove(key)
            bannerWatchers.remove(key)?.stop()
            focusWatchers.remove(key)?.let { (reference, watcher) ->
                reference.get()?.let(watcher::stop)
            }
        }
    }

    // Ends the banner click once the banner's window regains focus after losing it.
    private inner class ClickEndWatcher :
        View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {

        /**
         * Set when the window loses focus; only a regain after a loss ends the click.
         */
        private var leftScreen = false

        fun start(view: View) {
            view.addOnAttachStateChangeListener(this)
            // The view is already attached, so no attach callback will come; register now.
            if (view.isAttachedToWindow) onViewAttachedToWindow(view)
        }

        fun stop(view: View) {
            view.removeOnAttachStateChangeListener(this)
            // Removes the focus listener the same way start added it.
            if (view.isAttachedToWindow) onViewDetachedFromWindow(view)
        }

        override fun onViewAttachedToWindow(view: View) {
            // A dead observer is skipped rather than used.
            view.viewTreeObserver.takeIf(ViewTreeObserver::isAlive)
                ?.addOnWindowFocusChangeListener(this)
        }

        override fun onViewDetachedFromWindow(view: View) {
            view.viewTreeObserver.takeIf(ViewTreeObserver::isAlive)
                ?.removeOnWindowFocusChangeListener(this)
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            // E.g. a tap opens something that takes focus away, and focus returning later clears
            // all tapped marks.
            if (!hasFocus) {
                leftScreen = true
            } else if (leftScreen) {
                leftScreen = false
                endClick()
            }
        }
    }

    // Marks every key tracked for this view as tapped.
    private fun recordBannerTouch(bannerView: View) {
        // A view tracked under more than one ad unit is marked tapped under each of its keys.
        val keys = bannerViews.filterValues { it.get() === bannerView }.keys
        withClickState { tappedBanners.addAll(keys) }
    }

    private fun untappedBannersOnScreen(): List<String> {
        val config = configProvider
        // The list is empty unless auto-redirect detection is on, so allowNavigation then always
        // allows.
        if (!config.isEnabled || !config.isAutoRedirectDetectionEnabled) {
            return emptyList()
        }
        // Visibility is read before taking clickLock, so view calls stay outside the lock.
        val onScreen = bannerViews
            .filterValues { reference -> reference.get()?.let(::isOnScreen) == true }
            .keys
        return withClickState {
            // The on-screen keys come back only when none of them is tapped and no fullscreen ad
            // is showing; any tap or shown fullscreen ad empties the list, which lets the
            // navigation through.
            when {
                fullscreenAdsShown.isNotEmpty() -> emptyList()
                onScreen.any(tappedBanners::contains) -> emptyList()
                else -> onScreen.toList()
            }
        }
    }

    private fun isOnScreen(view: View): Boolean {
        // A detached, hidden or unfocused banner never counts as on screen.
        if (!view.isAttachedToWindow || !view.isShown || !view.hasWindowFocus()) {
            return false
        }
        // Any ancestor with alpha below 0.01 hides the banner; e.g. a parent at alpha 0.005 makes
        // it count as off screen.
        var global = true
        var node: View? = view
        while (global && node != null) {
            global = node.alpha >= 0.01f
            node = node.parent as? View
        }
        if (!global) return false
        // False when the banner is clipped away entirely.
        return view.getGlobalVisibleRect(Rect())
    }

    // Allows or blocks the open and records the analytics event.
    private fun allowNavigation(url: String, appId: String?): Boolean {
        // No untapped banner on screen means the navigation is allowed and nothing is reported.
        val untapped = untappedBannersOnScreen()
        if (untapped.isEmpty()) return true
        val target = AdLinks.withoutQuery(url)
        // The block decision is made here on main; the report follows on the queue and cannot
        // change it.
        val blocked = redirectFilter.blocks(target, configProvider)
        onProcessing {
            val navigationType = AdLinks.navigationType(url)
            // Keys whose sessions closed meanwhile drop out.
            val adsInfo = untapped.mapNotNull { key ->
                activeAds[key] ?: redirectOnlyBanners[key]
            }
            val banners = adsInfo.filter { it.adType == AdQualityAdType.BANNER }
            // With no banner left, no event fires, though the block decision stands.
            if (banners.isEmpty()) return@onProcessing
            // Sorted sets give a stable, duplicate-free order; e.g. placements "top", "bottom",
            // "top" report as "bottom", "top".
            val placements = banners
                .mapNotNull { it.metadata?.get("placement") as? String }
                .toSortedSet()
            val adNetworks = (
                banners.map { it.networkName }.filter(String::isNotEmpty)
                ).toSortedSet()

            analytics.fireAutoRedirect(
                placements.toList(),
                adNetworks.toList(),
                navigationType,
                appId,
                target,
                blocked
            )
        }
        return !blocked
    }

    /**
     * Recomputed on each read from the live map, so it belongs to the processing queue.
     */
    private val fullscreenAds: List<AdQualityInfo>
        get() = activeAds.values.filter { it.adType.isFullscreen }

    // Store hand-offs are attributed to every active fullscreen ad. When none is active, only
    // tapped banners count. Processing queue only.
    private fun adsForGlobalAttribution(): List<AdQualityInfo> =
        fullscreenAds.ifEmpty {
            // Banner sessions count here only while tapped, which keeps untapped banners from
            // being credited with store hand-offs.
            activeAds
                .filter { (key, info) -> info.adType == AdQualityAdType.BANNER && isTapped(key) }
                .values
                .toList()
        }

    /**
     * Per-schedule state for scheduleCreativePageReads; the weak references keep a closed ad's
     * activities collectable.
     */
    private class CreativePageRead(
        val creativeId: Long,
        val shownFrom: WeakReference<Activity>?
    ) {
        /**
         * Null until the first read attempt finds the ad's activity.
         */
        var adActivity: WeakReference<Activity>? = null
    }
}
