/*
 * Finds the advertised app in a mediation ad's bid response. The response object is flattened to
 * its texts; app ids are taken from Play Store links and from bundle/package fields in them.
 */
package adsmanager.core.adqualitykit.monitors

import adsmanager.core.adqualitykit.models.AdQualityInfo

object AdResponseApps {
    private val fieldPattern = Regex("\"(?:bundle|app_?id|package(?:_?name)?|appBundle)\"\\s*:\\s*\"([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)\"")
    private val linkPattern = Regex("(?:https?://play\\.google\\.com/store/apps/details|market://details)\\?(?:[^\\s\"']*&)?id=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)")

    /** The texts of a response: a string as is, maps and collections item by item, anything else as text. */
    fun texts(response: Any?): List<String> = when (response) {
        null -> emptyList()
        is String -> listOf(response)
        is Map<*, *> -> response.values.flatMap { texts(it) }
        is Iterable<*> -> response.flatMap { texts(it) }
        is Array<*> -> response.flatMap { texts(it) }
        else -> listOf(response.toString())
    }

    fun extract(texts: List<String>): Set<String> = texts.flatMap { text ->
        (fieldPattern.findAll(text) + linkPattern.findAll(text)).map { it.groupValues[1] }
    }.filter { AdQualityInfo.isValidPackageName(it) }.toSet()
}

/** Reads the bid response a mediation ad object carries, when it exposes one. */
object MediationAds {
    private val getters = listOf("getBidResponse", "getAdResponse", "getResponse", "getCreativeResponse")

    fun bidResponse(ad: Any): Any? = getters.firstNotNullOfOrNull { name ->
        runCatching { ad.javaClass.getMethod(name).invoke(ad) }.getOrNull()
    }
}

/**
 * Whether an auto-redirect to [url] is blocked: only when blocking is on, a blocklist pattern
 * matches and no allowlist pattern does. An unparsable pattern matches nothing.
 */
class AutoRedirectFilter {
    private val compiled = HashMap<String, Regex?>()

    fun blocks(url: String, provider: adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider): Boolean {
        if (!provider.isAutoRedirectBlockingEnabled) return false
        if (provider.autoRedirectAllowlistPatterns.any { matches(it, url) }) return false
        return provider.autoRedirectBlocklistPatterns.any { matches(it, url) }
    }

    private fun matches(pattern: String, url: String): Boolean =
        synchronized(compiled) { compiled.getOrPut(pattern) { runCatching { Regex(pattern) }.getOrNull() } }
            ?.containsMatchIn(url) == true
}
