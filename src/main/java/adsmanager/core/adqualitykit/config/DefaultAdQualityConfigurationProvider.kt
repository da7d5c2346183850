/*
 * Supplies fixed settings for the ad quality kit: banner, overlay, advertiser reporting and
 * auto-redirect features are off, while WebView URL extraction, external navigation monitoring,
 * analytics events and banner signals are on. Most of its content is urlExtractionScript, a
 * self-invoking JavaScript function whose value is the report string or null. The script reads the
 * top document first. It then reads every iframe whose document it can reach, up to three levels
 * down and twenty frames in total. The global reading in all of those frames draws on one shared
 * limit of 300 globals and 2,000,000 characters.
 */
package adsmanager.core.adqualitykit.config

/**
 * Default ad quality configuration. The creative capture settings keep the interface defaults.
 */
class DefaultAdQualityConfigurationProvider : AdQualityConfigurationProvider {
    /**
     * Turned on. Every setting in this class is a fixed constant, so different settings need
     * another AdQualityConfigurationProvider implementation.
     */
    override val isEnabled = true

    // Monitoring
    override val isBannerMonitoringEnabled = false

    /**
     * Off, like banner monitoring above. Neither is the same property as the banner signal
     * switches at the end of the class, which are set on.
     */
    override val isOverlayMonitoringEnabled = false

    // URL extraction
    override val isWebViewMonitoringEnabled = true

    // Collects link, script, iframe, store URL and package name candidates from the page, its
    // globals and its frames, returned as one ' | '-joined report (null when nothing was found).
    override val urlExtractionScript = "\n(function() {\n    var urls = [];\n    var click = null, clickArea = 0;\n    var frames = 0;\n    var storePattern = /(?:play\\.google\\.com(?:\\/|%2F)store(?:\\/|%2F)apps(?:\\/|%2F)details|market(?::|%3A)(?:\\/|%2F){2}details|intent(?::|%3A)(?:\\/|%2F){2}details)(?:\\?|%3F)[^\"'\\s<>|]*/gi;\n    var packagePattern = /package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+/gi;\n    // Templates keep their campaign, store link included, in plain data on window rather than in\n    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the\n    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by\n    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers\n    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in\n    // all, and long strings (inlined images) are cut. Only string values are kept, as \"key\":\"value\".\n    var globalsRead = 0, globalsBudget = 2000000;\n    function stringPairs(value) {\n        var pairs = [], visits = 5000, seen = new Set();\n        function walk(key, item, depth) {\n            if (--visits < 0) { return; }\n            if (typeof item === 'string') {\n                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));\n                return;\n            }\n            if (item === null || typeof item !== 'object' || depth > 8) { return; }\n            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }\n            if (typeof Node !== 'undefined' && item instanceof Node) { return; }\n            if (seen.has(item)) { return; }\n            seen.add(item);\n            var keys;\n            if (Array.isArray(item)) {\n                keys = [];\n                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }\n            } else {\n                keys = Object.keys(item);\n            }\n            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {\n                var d;\n                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }\n                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }\n            }\n        }\n        walk('', value, 0);\n        return pairs.join(',');\n    }\n    function readGlobals(view) {\n        if (!view) { return; }\n        var names = [];\n        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }\n        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {\n            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.\n            try {\n                var d = Object.getOwnPropertyDescriptor(view, names[i]);\n                if (!d || !('value' in d)) { continue; }\n                var v = d.value;\n                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }\n                var text = typeof v === 'string' ? v : stringPairs(v);\n                globalsRead++;\n                if (!text || text.length < 20) { continue; }\n                if (text.length > 200000) { text = text.slice(0, 200000); }\n                globalsBudget -= text.length;\n                var store = text.replace(/\\\\\\//g, '/').match(storePattern) || [];\n                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }\n                var packages = text.match(packagePattern) || [];\n                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }\n            } catch (e) {}\n        }\n    }\n    function read(doc, depth) {\n        var links = doc.getElementsByTagName('a');\n        for (var i = 0; i < links.length; i++) {\n            var href = links[i].href;\n            if (!href) { continue; }\n            if (i < 100) { urls.push('LINK: ' + href); }\n            var box = links[i].getBoundingClientRect();\n            var area = box.width * box.height;\n            if (area > clickArea) { click = href; clickArea = area; }\n        }\n        var scripts = doc.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }\n        }\n        var html = doc.documentElement ? doc.documentElement.outerHTML : '';\n        if (html.length > 2000000) { html = html.slice(0, 2000000); }\n        var store = html.match(storePattern) || [];\n        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }\n        var packages = html.match(packagePattern) || [];\n        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }\n        readGlobals(doc.defaultView);\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    if (click) { urls.unshift('CLICK: ' + click); }\n    var report = urls.join(' | ');\n    return report.length > 0 ? report.slice(0, 65536) : null;\n})();\n"
    /**
     * Takes the shared list from the interface's companion, so a change to
     * DEFAULT_URL_PARSING_PATTERNS also changes this provider; nothing is added or removed here.
     */
    override val urlParsingPatternsWithSources =
        AdQualityConfigurationProvider.DEFAULT_URL_PARSING_PATTERNS

    // Advertiser reporting
    override val isAdvertiserReportingEnabled = false

    // Auto-redirect
    override val isAutoRedirectDetectionEnabled = false
    /**
     * Detection and blocking are both off and both pattern lists below are empty, so this provider
     * supplies no redirect handling.
     */
    override val isAutoRedirectBlockingEnabled = false
    /**
     * The declared List<String> type gives emptyList() its element type. An empty list means no
     * pattern is supplied.
     */
    override val autoRedirectBlocklistPatterns: List<String> = emptyList()
    override val autoRedirectAllowlistPatterns: List<String> = emptyList()

    // External navigation monitoring
    override val isExternalNavigationMonitoringEnabled = true

    // Analytics events
    override val isAnalyticsAdvertisedAppFoundEnabled = true
    /**
     * Store navigation analytics are on, together with the advertised-app analytics above.
     */
    override val isAnalyticsStoreNavigationEnabled = true

    /**
     * The quality summary analytics event is on as well.
     */
    override val isAnalyticsQualitySummaryEnabled = true

    // Banner signals
    override val isBannerAdNetworkSignalsEnabled = true

    /**
     * On, even though isBannerMonitoringEnabled above is off; the two are separate properties with
     * separate values.
     */
    override val isBannerWebViewMonitoringEnabled = true

    /**
     * Banner refresh events are on, so all three banner signal switches are set on in this
     * provider.
     */
    override val isBannerRefreshEventsEnabled = true
}
