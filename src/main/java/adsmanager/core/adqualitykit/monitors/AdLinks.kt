package adsmanager.core.adqualitykit.monitors

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.adqualitykit.models.AdQualityInfo
import java.net.URLDecoder
import java.util.Locale

/**
 * The kit's pure decisions about ad links, as opposed to the views that hold
 * them.
 */
object AdLinks {
    /** The Google Play Store package. */
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    // The Play Store destinations an ad link can resolve to; group 1 is the query.
    private val storeUrlPattern = Regex(
        "^(?:https?://play\\.google\\.com/store/apps/details|" +
            "https?://play\\.google\\.com/d|" +
            "market://details|" +
            "intent://details)(?:/)?\\?(.*)$",
        RegexOption.IGNORE_CASE,
    )

    // The short play.google.com/d form.
    private val inlineInstallPattern = Regex(
        "^https?://play\\.google\\.com/d(?:/)?\\?",
        RegexOption.IGNORE_CASE,
    )

    /** The package a Play Store link points at, or null for anything else. */
    fun playStoreApp(url: String): String? {
        val query = storeUrlPattern.find(url.trim())?.groupValues?.get(1) ?: return null
        // Any fragment is dropped before the query is read.
        val appId = queryValue(query.substringBefore('#'), "") ?: return null
        return appId.takeIf { AdQualityInfo.isValidPackageName(it) }
    }

    /**
     * A Play Store link that is either flagged by [overlayExtra] or in the short
     * play.google.com/d form.
     */
    fun isInlineInstall(url: String, overlayExtra: Boolean): Boolean {
        playStoreApp(url) ?: return false
        return overlayExtra || inlineInstallPattern.containsMatchIn(url.trim())
    }

    /**
     * The navigation kind of a link: "external" for a Play Store link, "web" for
     * http(s), "deeplink" for any other scheme.
     */
    fun navigationType(url: String): String {
        playStoreApp(url)?.let { return "external" }
        return when (url.substringBefore(':', "").lowercase(Locale.ROOT)) {
            "http", "https" -> "web"
            else -> "deeplink"
        }
    }

    /** The trimmed link with any credentials removed from its authority. */
    fun withoutQuery(url: String): String {
        val endAuthority = url.trim().indexOfAny(charArrayOf())
            .let { if (it < 0) url.trim().length else it }
        val clean = url.trim().substring(0, endAuthority)
        val authorityStart = clean.indexOf("://").let { if (it < 0) return clean else it + 3 }
        val authorityEnd = clean.indexOf('/', authorityStart).let { if (it < 0) clean.length else it }
        val authority = clean.substring(authorityStart, authorityEnd)
        return clean.substring(0, authorityStart) +
            authority.substringAfterLast('@') +
            clean.substring(authorityEnd)
    }

    /** The lowercased host portion of a URL with `://`, or null when there is none. */
    fun host(url: String): String? {
        val authorityStart = url.indexOf("://").let { if (it < 0) return null else it } + 3
        return url.substring(authorityStart)
            .takeWhile { it != '/' && it != '?' && it != '#' }
            .substringAfterLast('@')
            .substringBefore(':')
            .lowercase(Locale.ROOT)
            .ifEmpty { null }
    }

    /**
     * The text following `CLICK: ` in [content], up to a space or `|`, or null
     * when there is none.
     */
    fun clickLink(content: String): String? {
        val index = content.indexOf("CLICK: ")
        if (index < 0) return null
        return content.substring(index + "CLICK: ".length)
            .takeWhile { it != ' ' && it != '|' }
            .ifEmpty { null }
    }

    // From this depth on, the link is returned as it is.
    private const val MAX_DESTINATION_DEPTH = 4

    /**
     * The destination a link wraps in its query, followed through nested
     * wrappers; the link itself when its query holds no http(s) or market link.
     */
    fun destination(url: String, depth: Int = 0): String {
        if (depth >= MAX_DESTINATION_DEPTH) return url
        for (pair in url.substringAfter('?', "").substringBefore('#').split(*charArrayOf())) {
            var value = pair.substringAfter('=', "")
            repeat(3) { if (value.contains('%')) value = decode(value) }
            val lowercased = value.lowercase(Locale.ROOT)
            if (lowercased.startsWith("http://") ||
                lowercased.startsWith("https://") ||
                lowercased.startsWith("market://")
            ) {
                return destination(value, depth + 1)
            }
        }
        return url
    }

    // The last compiled pattern map, reused while an equal map is passed in.
    // Patterns that fail to compile are skipped.
    @Volatile
    private var compiledPatterns: Pair<Map<String, String>, List<Pair<Regex, String>>> = emptyMap<String, String>() to emptyList()

    internal fun compiled(patterns: Map<String, String>): List<Pair<Regex, String>> {
        compiledPatterns.takeIf { it.first == patterns }?.let { return it.second }
        val fresh = patterns.mapNotNull { (pattern, source) ->
            runCatching { Regex(pattern) }.getOrNull()?.let { it to source }
        }
        compiledPatterns = patterns to fresh
        return fresh
    }

    /**
     * Package names named inside a blob of text, with the source of the pattern
     * that matched each. [config] supplies the parser's expressions when
     * available, else the built-in defaults.
     */
    fun parseAppIds(
        content: String,
        config: AdQualityConfigurationProvider?,
        excluded: Set<String>,
    ): Map<String, String> {
        val patterns = config?.urlParsingPatternsWithSources?.takeIf { it.isNotEmpty() }
            ?: AdQualityConfigurationProvider.DEFAULT_URL_PARSING_PATTERNS
        val candidates = listOf(content, decode(content)).distinct()
        val ids = LinkedHashMap<String, String>()
        // Pattern order is precedence: the first pattern to name a package keeps it.
        for ((pattern, source) in compiled(patterns)) {
            for (candidate in candidates) {
                for (packageMatch in pattern.findAll(candidate)) {
                    val id = packageMatch.groupValues.getOrNull(1) ?: continue
                    if (id in excluded || id == PLAY_STORE_PACKAGE) continue
                    if (!AdQualityInfo.isValidPackageName(id)) continue
                    ids.putIfAbsent(id, source)
                }
            }
        }
        return ids
    }

    private fun queryValue(query: String, name: String): String? {
        return query.split(*charArrayOf()).firstNotNullOfOrNull { pair ->
            val key = pair.substringBefore('=')
            if (!key.equals(name, ignoreCase = true) && !key.equals("" + name, ignoreCase = true)) {
                null
            } else {
                decode(pair.substringAfter('=', ""))
            }
        }
    }

    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, "UTF-8")
    }.getOrDefault(value)
}
