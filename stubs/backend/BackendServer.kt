// Stand-in for the backend servers the app talks to (Faster collector, account and billing servers,
// the ads configuration API, the OTLP collector). None can be had here: this is one small HTTP server
// on loopback (the JDK's built-in server) whose parts keep what they receive and answer as the
// clients expect. Each part registers its routes in install(); the app is pointed at it by a setting.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class BackendServer(port: Int = 0) {

    class Request(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val headers: Map<String, String>,
        val body: String,
    ) {
        override fun toString() = "$method $path ${if (body.length > 300) body.take(300) + "…" else body}"
    }

    class Response(val status: Int, val body: String = "{}", val contentType: String = "application/json")

    /** A part of the server: the routes of one backend. */
    interface Part {
        fun install(server: BackendServer)
    }

    private class Route(val method: String?, val path: Regex, val handler: (Request, MatchResult) -> Response)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = CopyOnWriteArrayList<Route>()

    /** Every request received, in order. */
    val received = CopyOnWriteArrayList<Request>()

    /** Answers 503 to everything while true: the server is "down". */
    @Volatile var down = false

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange -> serve(exchange) }
    }

    /** Registers [handler] for [method] (null: any method) on paths matching [path] (without the leading slash). */
    fun route(method: String?, path: String, handler: (Request, MatchResult) -> Response) {
        routes += Route(method, Regex(path), handler)
    }

    fun install(vararg parts: Part) = apply { parts.forEach { it.install(this) } }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun receivedOn(path: Regex) = received.filter { path.matches(it.path) }

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val request = read(exchange)
            if (down) {
                Response(503, """{"description":"down"}""")
            } else {
                received += request
                println("[backend] $request")
                routes.firstNotNullOfOrNull { route ->
                    if (route.method != null && route.method != request.method) null
                    else route.path.matchEntire(request.path)?.let { route.handler(request, it) }
                } ?: Response(404, """{"message":"NotFound"}""")
            }
        } catch (e: Exception) {
            Response(500, """{"description":"${e.message}"}""")
        }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange): Request {
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val raw = exchange.requestBody.readBytes()
        val body = if (headers["content-encoding"] == "gzip" && raw.isNotEmpty()) {
            GZIPInputStream(raw.inputStream()).readBytes()
        } else raw
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val (k, v) = (it.split('=', limit = 2) + "").let { kv -> kv[0] to kv[1] }
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }.groupBy({ it.first }, { it.second })
        return Request(exchange.requestMethod, exchange.requestURI.path.removePrefix("/"), query, headers, String(body))
    }
}
