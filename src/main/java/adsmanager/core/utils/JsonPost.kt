package adsmanager.core.utils

import java.net.HttpURLConnection
import java.net.URL

/** Posts [body] as JSON to [url] and returns the HTTP status; a network error is thrown. */
internal fun postJson(url: String, body: String, timeoutMs: Int): Int {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.responseCode
    } finally {
        connection.disconnect()
    }
}
