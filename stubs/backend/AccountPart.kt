// Stand-in for the Faster account server: auth sessions from a credential, user sessions from an
// auth token, credentials linked to a user, sign-out. It keeps users, their linked identities and
// the sessions. A Google server auth code is exchanged as Google's server would: the stand-in
// Sign-In makes each code name the Google account it was issued for ("<accountId>:<nonce>").
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountPart : BackendServer.Part {

    data class AuthSession(val sessionId: String, val userId: String, val identity: String, val type: String, val authToken: String)

    data class UserSession(val sessionId: String, val userId: String, val authSessionId: String, val userToken: String, val expiresAt: String)

    /** Linked identities ("PROVIDER:key") to the user id they belong to; a user is made with its first identity. */
    val identities = ConcurrentHashMap<String, String>()
    val authSessions = ConcurrentHashMap<String, AuthSession>()
    val userSessions = ConcurrentHashMap<String, UserSession>()
    val users: Set<String> get() = identities.values.toSet()

    private val gson = Gson()

    override fun install(server: BackendServer) {
        server.route("POST", "v1/auth-sessions") { request, _ ->
            val body = json(request.body)
            val (identity, type) = identityOf(body)
            val userId = identities.getOrPut(identity) { UUID.randomUUID().toString() }
            ok(newAuthSession(userId, identity, type))
        }
        server.route("POST", "v1/user-sessions") { request, _ ->
            val authSession = authSessions[json(request.body).get("authToken")?.asString]
                ?: return@route error(401, "Unknown auth token")
            val session = UserSession(
                UUID.randomUUID().toString(), authSession.userId, authSession.sessionId,
                UUID.randomUUID().toString(), Instant.now().plus(1, ChronoUnit.DAYS).toString()
            )
            userSessions[session.sessionId] = session
            ok(session)
        }
        server.route("POST", "v1/user-sessions/([^/]+)/credentials") { request, match ->
            val session = userSessions[match.groupValues[1]] ?: return@route error(401, "Unknown user session")
            val (identity, type) = identityOf(json(request.body))
            val owner = identities.putIfAbsent(identity, session.userId)
            if (owner == null || owner == session.userId) {
                ok(emptyMap<String, Any>())
            } else {
                // Linked to another user: the client may go on as that user or merge the two
                val other = newAuthSession(owner, identity, type)
                ok(mapOf("conflict" to mapOf(
                    "conflictedUsers" to listOf(other),
                    "mergeToken" to UUID.randomUUID().toString()
                )))
            }
        }
        server.route("POST", "v1/auth-sessions/sign-out") { request, _ ->
            val authSession = authSessions.remove(json(request.body).get("authToken")?.asString)
                ?: return@route error(401, "Unknown auth token")
            userSessions.values.removeIf { it.authSessionId == authSession.sessionId }
            ok(mapOf("sessionId" to authSession.sessionId))
        }
    }

    private fun newAuthSession(userId: String, identity: String, type: String) =
        AuthSession(UUID.randomUUID().toString(), userId, identity, type, UUID.randomUUID().toString())
            .also { authSessions[it.authToken] = it }

    /** The identity a credential proves, and its type. */
    private fun identityOf(body: JsonObject): Pair<String, String> {
        val provider = body.get("identityProvider").asString
        val credentials = body.getAsJsonObject("credentials")
        val type = credentials.get("type")?.asString ?: "EMAIL"
        val key = credentials.get("authCode")?.asString?.substringBefore(':')
            ?: credentials.get("email")?.asString
            ?: (credentials.get("token") ?: credentials.get("accessToken")).asString
        return "$provider:$key" to type
    }

    private fun json(body: String) = JsonParser.parseString(body).asJsonObject

    private fun ok(value: Any) = BackendServer.Response(200, gson.toJson(value))

    private fun error(status: Int, description: String) =
        BackendServer.Response(status, gson.toJson(mapOf("description" to description)))
}
