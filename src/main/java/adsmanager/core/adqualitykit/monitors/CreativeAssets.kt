/*
 * Picks a creative's media out of page or bid-response text: video URLs, landing pages, images
 * and a YouTube id. URLs are found as plain http(s) links; nested texts are the same texts with
 * JSON slashes and URL escapes undone, so links inside encoded payloads are found too.
 */
package adsmanager.core.adqualitykit.monitors

import java.net.URLDecoder

class CreativeAssets(val network: String, val creativeId: String?) {
    val videos = linkedSetOf<String>()
    val pages = linkedSetOf<String>()
    val images = linkedSetOf<String>()
    var youTubeId: String? = null
        private set

    val isEmpty: Boolean get() = videos.isEmpty() && pages.isEmpty() && images.isEmpty() && youTubeId == null

    fun addFrom(texts: List<String>) {
        for (text in texts) {
            for (match in URL.findAll(text)) {
                val url = match.value.trimEnd('\\', ',', '.', ';', ')')
                val path = AdLinks.withoutQuery(url).lowercase()
                when {
                    youTubeId == null && YOUTUBE.find(url) != null -> youTubeId = YOUTUBE.find(url)!!.groupValues[1]
                    "googlevideo.com/videoplayback" in url || VIDEO_EXT.any { path.endsWith(it) } -> videos += url
                    IMAGE_EXT.any { path.endsWith(it) } -> images += url
                    PAGE_EXT.any { path.endsWith(it) } -> pages += url
                }
            }
        }
    }

    companion object {
        private val URL = Regex("https?://[^\\s\"'<>]+")
        private val YOUTUBE = Regex("(?:youtube\\.com/(?:watch\\?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]{11})")
        private val VIDEO_EXT = listOf(".mp4", ".webm", ".m3u8", ".mov")
        private val IMAGE_EXT = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
        private val PAGE_EXT = listOf(".html", ".htm")

        /** Whether [url] is on [domain] or one of its subdomains; false without a domain. */
        fun isOnSite(url: String, domain: String?): Boolean {
            val site = domain?.lowercase()?.removePrefix("www.") ?: return false
            val host = AdLinks.host(url)?.lowercase() ?: return false
            return host == site || host.endsWith(".$site")
        }

        fun nestedTexts(texts: List<String>): List<String> = texts.mapNotNull { text ->
            val unescaped = text.replace("\\/", "/")
            val decoded = runCatching { URLDecoder.decode(unescaped, "UTF-8") }.getOrDefault(unescaped)
            decoded.takeIf { it != text }
        }
    }
}
