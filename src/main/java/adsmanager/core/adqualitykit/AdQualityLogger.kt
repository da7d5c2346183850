/*
 * Tags messages with their component and forwards them, with a severity level, to one global sink
 * shared by every logger instance. While no sink is set, messages are dropped before any
 * formatting is done.
 */
package adsmanager.core.adqualitykit

import java.util.Locale

internal class AdQualityLogger(private val component: Component) {

    enum class Component(val tag: String) {
        INIT("Init"),
        SHOW("Show"),
        BANNER("Banner"),
        ANALYTICS("Analytics"),
        CONFIG("Config")
    }

    fun debug(message: String, vararg args: Any) = log(AdQualityLogLevel.DEBUG, message, args)
    fun info(message: String, vararg args: Any) = log(AdQualityLogLevel.INFO, message, args)
    fun warning(message: String, vararg args: Any) = log(AdQualityLogLevel.WARNING, message, args)
    fun error(message: String, vararg args: Any) = log(AdQualityLogLevel.ERROR, message, args)

    private fun log(level: AdQualityLogLevel, message: String, args: Array<out Any>) {
        // The sink is read once into a local, so it cannot turn null between the check and the
        // call. Volatile makes the latest assignment visible across threads.
        val sink = AdQualityLogger.sink ?: return
        val tag = component.tag
        // Formatting happens only when args are given, so a message with a literal % and no args
        // passes unchanged. Locale.ROOT keeps output the same on every device locale, so
        // debug("event sent name=%s", "x") yields "[Analytics] event sent name=x".
        val formatted = if (args.isNotEmpty()) String.format(Locale.ROOT, message, *args) else message
        sink(level, "[$tag] $formatted")
    }

    companion object {
        @JvmStatic
        @Volatile
        var sink: ((AdQualityLogLevel, String) -> Unit)? = null
    }
}
