/*
 * Why a configuration could not be had: the network failed, the project or scope does not exist,
 * the reply was empty or malformed, or it could not be decoded.
 */
package adsmanager.core.configuration

sealed class ConfigError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    class NetworkError(cause: Throwable) : ConfigError(cause.message, cause)
    class NotFound(val code: String) : ConfigError(code)
    object NoData : ConfigError("No data in response")
    class ApiResponseError(message: String) : ConfigError(message)
    class DecodingError(cause: Throwable) : ConfigError(cause.message, cause)
}

/** A short "reason=..." text naming the innermost cause of a decode failure, for logs. */
object ConfigDecodeReason {
    fun of(error: Throwable): String {
        var root = error
        while (root.cause != null && root.cause !== root) root = root.cause!!
        return "reason=${root.javaClass.simpleName}: ${root.message?.take(200)}"
    }
}

/**
 * Applies raw override params to "key=value" query items: an item whose key is overridden takes
 * the override's value, and overrides with no such item are appended in their own order.
 */
fun applyConfigParamOverrides(queryItems: List<String>, params: Map<String, String>): List<String> {
    if (params.isEmpty()) return queryItems
    val used = mutableSetOf<String>()
    val result = queryItems.map { item ->
        val key = item.substringBefore('=')
        params[key]?.let { used.add(key); "$key=$it" } ?: item
    }
    return result + params.filterKeys { it !in used }.map { (key, value) -> "$key=$value" }
}
