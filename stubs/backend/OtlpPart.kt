// Stand-in for the OTLP/HTTP collector the ads telemetry exports to (POST .../v1/metrics and
// .../v1/logs, JSON bodies), and for the ad-quality reporting endpoint (POST .../ad-quality, one JSON
// event each). It keeps every body it receives and answers as a collector does: 200 with an empty
// partial-success object, or 400 for a body that is not a JSON object.
package backend

import java.util.concurrent.CopyOnWriteArrayList

class OtlpPart : BackendServer.Part {
    /** Bodies of the metrics exports received, in order. */
    val metrics = CopyOnWriteArrayList<String>()

    /** Bodies of the log exports received, in order. */
    val logs = CopyOnWriteArrayList<String>()

    /** Bodies of the ad-quality reports received, in order. */
    val adQuality = CopyOnWriteArrayList<String>()

    /** The collector URL to serve to the app as telemetryConfig.collectorUrl. */
    fun collectorUrl(server: BackendServer) = server.url + "otlp/v1/metrics"

    override fun install(server: BackendServer) {
        server.route("POST", "(.*/)?v1/metrics") { request, _ -> keep(metrics, request.body) }
        server.route("POST", "(.*/)?v1/logs") { request, _ -> keep(logs, request.body) }
        server.route("POST", "(.*/)?ad-quality") { request, _ -> keep(adQuality, request.body) }
    }

    private fun keep(into: MutableList<String>, body: String): BackendServer.Response {
        if (!body.trimStart().startsWith("{")) return BackendServer.Response(400, """{"message":"invalid body"}""")
        into += body
        return BackendServer.Response(200, "{}")
    }
}
