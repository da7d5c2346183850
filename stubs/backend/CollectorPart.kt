// Stand-in for the Faster analytics collector (https://collector.example/): keeps the devices,
// sessions and events the SDK sends (gzip bodies arrive decoded by BackendServer) and answers as
// the SDK expects: 2xx when taken, 400 for a body without its id, 404 for an unknown device or
// session.
package backend

import com.squareup.moshi.Moshi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CollectorPart : BackendServer.Part {

    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(Map::class.java)

    /** Devices by id: the create body merged with every update. */
    val devices = ConcurrentHashMap<String, Map<String, Any?>>()

    /** Sessions by id: the create body merged with every update; "closed" holds the close body. */
    val sessions = ConcurrentHashMap<String, Map<String, Any?>>()

    /** Every event received, with the deviceId and sessionId of its request. */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()

    override fun install(server: BackendServer) {
        server.route("POST", "v3/device") { request, _ ->
            val body = parse(request)
            val id = body["deviceId"] as? String ?: return@route missing("deviceId")
            devices[id] = body
            (body["sessionId"] as? String)?.let { sessions.putIfAbsent(it, body.filterKeys { k -> k in SESSION_KEYS }) }
            BackendServer.Response(201, """{"deviceId":"$id"}""")
        }
        server.route(null, "v3/device/([^/]+)") { request, match ->
            val id = match.groupValues[1]
            val device = devices[id] ?: return@route notFound("Device $id")
            devices[id] = device + parse(request)
            BackendServer.Response(200)
        }
        server.route("POST", "v3/session") { request, _ ->
            val body = parse(request)
            val id = body["sessionId"] as? String ?: return@route missing("sessionId")
            if (!devices.containsKey(body["deviceId"])) return@route notFound("Device ${body["deviceId"]}")
            sessions[id] = body
            BackendServer.Response(201, """{"sessionId":"$id"}""")
        }
        server.route("POST", "v3/session/([^/]+)/close") { request, match ->
            val id = match.groupValues[1]
            val session = sessions[id] ?: return@route notFound("Session $id")
            sessions[id] = session + ("closed" to parse(request))
            BackendServer.Response(200)
        }
        server.route(null, "v3/session/([^/]+)") { request, match ->
            val id = match.groupValues[1]
            val session = sessions[id] ?: return@route notFound("Session $id")
            sessions[id] = session + parse(request)
            BackendServer.Response(200)
        }
        server.route("POST", "v3/event") { request, _ ->
            val body = parse(request)
            val invalid = mutableListOf<String>()
            (body["events"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().forEach { event ->
                if (event["eventType"] is String && event["eventId"] is String) {
                    events += event + ("deviceId" to body["deviceId"]) + ("sessionId" to body["sessionId"])
                } else {
                    invalid += """{"message":"Invalid event:\n  - Event type ${event["eventType"]}"}"""
                }
            }
            BackendServer.Response(200, if (invalid.isEmpty()) "{}" else """{"errors":[${invalid.joinToString(",")}]}""")
        }
    }

    fun closed(sessionId: String): Boolean = sessions[sessionId]?.containsKey("closed") == true

    private fun parse(request: BackendServer.Request): Map<String, Any?> =
        if (request.body.isBlank()) emptyMap() else json.fromJson(request.body).orEmpty()

    private fun missing(key: String) = BackendServer.Response(400, """{"message":"$key is required"}""")

    private fun notFound(what: String) = BackendServer.Response(404, """{"message":"$what not found"}""")

    private companion object {
        val SESSION_KEYS = setOf("sessionId", "deviceId", "userId", "geoPoint", "sessionProperties", "createdInBackground", "localTimestamp", "ntpLocalTimestamp")
    }
}
