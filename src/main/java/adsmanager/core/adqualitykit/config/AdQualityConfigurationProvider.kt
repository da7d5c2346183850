/*
 * Declares the configuration that an ad-quality SDK reads. It covers boolean kill-switches for the
 * whole SDK, its analytics events, WebView monitoring and banner monitoring, plus creative-capture
 * settings, HTML parsing patterns and redirect allow and block lists. Implementers must supply
 * every abstract member. Only the three creative-capture members have defaults, and those defaults
 * leave capture off. The companion holds two self-invoking JavaScript snippets for a WebView: one
 * returns a newline-separated media list, the other a pipe-separated URL report. It also holds a
 * default map of regexes that pull a package name out of such text, each regex tagged with a
 * source label.
 */
package adsmanager.core.adqualitykit.config

/**
 * Interfaz de contratos para obtener configuracion SDK (kill-switches y patrones de extraccion HTML).
 */
interface AdQualityConfigurationProvider {
    // --- Kill-switches globales ---
    val isEnabled: Boolean
    /**
     * These switches are abstract and have no getter body, so each provider decides them per
     * instance. Nothing in the interface makes them depend on the global isEnabled above.
     */
    val isAdvertiserReportingEnabled: Boolean
    val isAnalyticsQualitySummaryEnabled: Boolean
    /**
     * Each analytics switch stands alone. Turning off one event type says nothing about the others
     * or about isEnabled.
     */
    val isAnalyticsStoreNavigationEnabled: Boolean
    val isAnalyticsAdvertisedAppFoundEnabled: Boolean

    // --- Kill-switches por feature de WebView ---
    val isWebViewMonitoringEnabled: Boolean
    /**
     * This is a separate flag from isWebViewMonitoringEnabled. Nothing declared here makes one
     * depend on the other.
     */
    val isExternalNavigationMonitoringEnabled: Boolean
    val isOverlayMonitoringEnabled: Boolean
    /**
     * Detection and blocking are separate flags, so a provider can report auto-redirects without
     * also blocking them.
     */
    val isAutoRedirectDetectionEnabled: Boolean
    val isAutoRedirectBlockingEnabled: Boolean
    /**
     * This is independent of isBannerMonitoringEnabled below. The interface does not tie the
     * WebView-side banner switch to the banner feature switches.
     */
    val isBannerWebViewMonitoringEnabled: Boolean

    // --- Kill-switches por feature de Banners ---
    val isBannerMonitoringEnabled: Boolean
    /**
     * Ad network signals and refresh events each have their own switch beside
     * isBannerMonitoringEnabled. Any combination of the three can be returned.
     */
    val isBannerAdNetworkSignalsEnabled: Boolean
    val isBannerRefreshEventsEnabled: Boolean

    /**
     * Enable the creative capture kill-switch (off by default).
     * Default false so providers without the key read it as the feature being off.
     */
    val isCreativeCaptureEnabled: Boolean get() = false

    /**
     * Capture the live banner WebView's view tree in addition to its published media. Default false.
     */
    val isCreativeCaptureViewReadingEnabled: Boolean get() = false

    /** Sampling rate for creative capture. Default 0 (capture nothing). */
    val creativeCaptureSamplingRate: Double get() = 0.0

    // --- Patrones de extraccion HTML ---
    val urlParsingPatternsWithSources: Map<String, String>
    /**
     * Pairs with DEFAULT_URL_EXTRACTION_SCRIPT in the companion. That script returns entries such
     * as "LINK: …", "STORE: …" and "PACKAGE: …", joined by " | " and led by "CLICK: " for the
     * anchor with the largest on-screen area. The report is cut to 65536 characters, or is null
     * when empty. It also scans data properties of each window, reading at most 300 values and
     * roughly 2,000,000 characters in all. It skips getters, DOM nodes and binary buffers.
     */
    val urlExtractionScript: String

    // --- Patrones de auto-redirect ---
    val autoRedirectAllowlistPatterns: List<String>
    /**
     * Both are plain string lists. Nothing declared here says how they are matched or which one
     * wins when a URL fits both.
     */
    val autoRedirectBlocklistPatterns: List<String>

    /**
     * Both scripts are self-invoking functions whose last value is the result, so the WebView
     * caller receives a string or null. CREATIVE_CAPTURE_SCRIPT keeps only URLs that start with
     * "http", with at most 80 lines of up to 2048 characters each. An image counts only at 90000
     * pixels or more, so 300x300 qualifies and 299x300 does not, and only the two largest are
     * listed. Inline script text is searched for stream URLs only until one googlevideo URL is
     * seen. Both scripts descend into readable iframes up to depth 3, visiting 20 frames in all.
     */
    companion object {
        /**
         * Reports the media URLs a creative exposes (videos, posters, large images, resource entries
         * and streams), one per line, or null when none is found.
         */
        const val CREATIVE_CAPTURE_SCRIPT = """
(function() {
    var lines = [];
    var frames = 0;
    var sawStream = false;
    var mediaPattern = /\.(?:mp4|webm|m3u8|mov|m4v|html?|zip)(?:[?#]|$)|js_load\.js|googlevideo\.com\/videoplayback/i;
    var streamPattern = /googlevideo\.com(?:\/|%2F)videoplayback[^"'\s<>|]*/gi;
    function add(kind, url) {
        if (lines.length >= 80 || !url) { return; }
        url = String(url);
        if (url.indexOf('http') !== 0) { return; }
        lines.push(kind + ': ' + url.slice(0, 2048));
        if (url.indexOf('googlevideo.com') >= 0) { sawStream = true; }
    }
    function read(doc, depth) {
        var videos = doc.getElementsByTagName('video');
        for (var i = 0; i < videos.length && i < 10; i++) {
            add('VIDEO', videos[i].currentSrc || videos[i].src);
            add('POSTER', videos[i].poster);
            var sources = videos[i].getElementsByTagName('source');
            for (var j = 0; j < sources.length && j < 5; j++) { add('VIDEO', sources[j].src); }
        }
        try {
            var entries = doc.defaultView.performance.getEntriesByType('resource');
            for (var i = 0; i < entries.length && i < 300; i++) {
                if (mediaPattern.test(entries[i].name)) { add('MEDIA', entries[i].name); }
            }
        } catch (e) {}
        var images = [].slice.call(doc.images, 0, 200).filter(function (image) {
            return image.naturalWidth * image.naturalHeight >= 90000;
        }).sort(function (a, b) {
            return b.naturalWidth * b.naturalHeight - a.naturalWidth * a.naturalHeight;
        });
        for (var i = 0; i < images.length && i < 2; i++) { add('IMAGE', images[i].currentSrc || images[i].src); }
        if (!sawStream) {
            var scripts = doc.getElementsByTagName('script');
            for (var i = 0; i < scripts.length && i < 50 && !sawStream; i++) {
                var text = (scripts[i].text || '').slice(0, 2000000);
                var streams = text.match(streamPattern) || [];
                for (var j = 0; j < streams.length && j < 3 && lines.length < 80; j++) {
                    lines.push('STREAM: ' + streams[j].slice(0, 2048));
                    sawStream = true;
                }
            }
        }
        var iframes = doc.getElementsByTagName('iframe');
        for (var i = 0; i < iframes.length; i++) {
            if (depth >= 3 || ++frames > 20) { continue; }
            var inner = null;
            try { inner = iframes[i].contentDocument; } catch (e) {}
            if (inner) { read(inner, depth + 1); }
        }
    }
    read(document, 0);
    return lines.length > 0 ? lines.join('\n') : null;
})();
"""

        /** Script por defecto para extraer URLs del HTML via evaluateJavascript */
        const val DEFAULT_URL_EXTRACTION_SCRIPT = """
(function() {
    var urls = [];
    var click = null, clickArea = 0;
    var frames = 0;
    var storePattern = /(?:play\.google\.com(?:\/|%2F)store(?:\/|%2F)apps(?:\/|%2F)details|market(?::|%3A)(?:\/|%2F){2}details|intent(?::|%3A)(?:\/|%2F){2}details)(?:\?|%3F)[^"'\s<>|]*/gi;
    var packagePattern = /package_?name(?:\\?["']|&quot;)?\s*[:=]\s*(?:\\?["']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\.[A-Za-z][A-Za-z0-9_]*)+/gi;
    // Templates keep their campaign, store link included, in plain data on window rather than in
    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the
    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by
    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers
    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in
    // all, and long strings (inlined images) are cut. Only string values are kept, as "key":"value".
    var globalsRead = 0, globalsBudget = 2000000;
    function stringPairs(value) {
        var pairs = [], visits = 5000, seen = new Set();
        function walk(key, item, depth) {
            if (--visits < 0) { return; }
            if (typeof item === 'string') {
                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));
                return;
            }
            if (item === null || typeof item !== 'object' || depth > 8) { return; }
            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }
            if (typeof Node !== 'undefined' && item instanceof Node) { return; }
            if (seen.has(item)) { return; }
            seen.add(item);
            var keys;
            if (Array.isArray(item)) {
                keys = [];
                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }
            } else {
                keys = Object.keys(item);
            }
            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {
                var d;
                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }
                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }
            }
        }
        walk('', value, 0);
        return pairs.join(',');
    }
    function readGlobals(view) {
        if (!view) { return; }
        var names = [];
        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }
        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {
            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.
            try {
                var d = Object.getOwnPropertyDescriptor(view, names[i]);
                if (!d || !('value' in d)) { continue; }
                var v = d.value;
                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }
                var text = typeof v === 'string' ? v : stringPairs(v);
                globalsRead++;
                if (!text || text.length < 20) { continue; }
                if (text.length > 200000) { text = text.slice(0, 200000); }
                globalsBudget -= text.length;
                var store = text.replace(/\\\//g, '/').match(storePattern) || [];
                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }
                var packages = text.match(packagePattern) || [];
                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }
            } catch (e) {}
        }
    }
    function read(doc, depth) {
        var links = doc.getElementsByTagName('a');
        for (var i = 0; i < links.length; i++) {
            var href = links[i].href;
            if (!href) { continue; }
            if (i < 100) { urls.push('LINK: ' + href); }
            var box = links[i].getBoundingClientRect();
            var area = box.width * box.height;
            if (area > clickArea) { click = href; clickArea = area; }
        }
        var scripts = doc.getElementsByTagName('script');
        for (var i = 0; i < scripts.length; i++) {
            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }
        }
        var html = doc.documentElement ? doc.documentElement.outerHTML : '';
        if (html.length > 2000000) { html = html.slice(0, 2000000); }
        var store = html.match(storePattern) || [];
        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }
        var packages = html.match(packagePattern) || [];
        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }
        readGlobals(doc.defaultView);
        var iframes = doc.getElementsByTagName('iframe');
        for (var i = 0; i < iframes.length; i++) {
            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }
            if (depth >= 3 || ++frames > 20) { continue; }
            var inner = null;
            try { inner = iframes[i].contentDocument; } catch (e) {}
            if (inner) { read(inner, depth + 1); }
        }
    }
    read(document, 0);
    if (click) { urls.unshift('CLICK: ' + click); }
    var report = urls.join(' | ');
    return report.length > 0 ? report.slice(0, 65536) : null;
})();
"""

        // Patrones de extraccion HTML, cada uno con la fuente que lo reporta
        private const val PACKAGE = "([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)"
        val DEFAULT_URL_PARSING_PATTERNS: Map<String, String> = mapOf(
            // A store link with an id parameter, in any of its three schemes, from anywhere in the document.
            "(?:play\\.google\\.com/store/apps/details|market://details|intent://details)\\?(?:[^\\s\"'<>|]*?(?:&amp;|&))?id=$PACKAGE" to "HTML_URL_Full",
            // A package parameter on any host, so it still matches behind a redirector in front of the store link.
            "(?:[?&]|&amp;)(?:package|package_name|app_package)=$PACKAGE" to "HTML_URL_Generic",
            // JavaScript assignments such as "packageName":"com.example.app" or packageName:"com.example.app".
            "package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)$PACKAGE" to "HTML_ID_Pattern"
        )
    }
}
