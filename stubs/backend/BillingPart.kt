// Stand-in for the Faster billing server's Google Play integration (billing.api.example): registers
// the purchases the SDK sends, keeps them, and answers as the SDK's clients expect. The SDK reaches it
// through the setting faster.sdk.server_url (services/http/ServerUrl).
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BillingPart(
    private val productId: String = "pkxd",
    private val environment: String = "PRODUCTION",
) : BackendServer.Part {

    /** A purchase registered for a billing platform; [id] is its entity id on the server. */
    data class Acquisition(
        val billingPlatformId: String,
        val skuId: String,
        val purchaseToken: String,
        val priceCurrencyCode: String?,
        val priceAmountMicros: Long?,
        val type: String,
        val id: String,
    )

    /** Sku type by sku (IN_APP_CONSUMABLE, IN_APP_NON_CONSUMABLE, SUBSCRIPTION); unlisted skus are consumable. */
    val skuTypes = ConcurrentHashMap<String, String>()

    /** Every purchase registered, in order; a token registered again keeps its id. */
    val acquisitions = CopyOnWriteArrayList<Acquisition>()

    override fun install(server: BackendServer) {
        server.route("POST", "v1/integration/google-play/acquisitions") { request, _ ->
            val body = Json.parseToJsonElement(request.body).jsonObject
            val platformId = body.string("billingPlatformId")
            val registered = body.getValue("acquisitions").jsonArray.map { register(platformId, it.jsonObject) }
            val reply = buildJsonObject {
                put("acquisitions", buildJsonArray {
                    registered.forEach { acquisition ->
                        add(buildJsonObject {
                            put("key", buildJsonObject {
                                put("productId", productId)
                                put("environment", environment)
                                put("billingPlatformEntityId", acquisition.id)
                            })
                            put("skuId", acquisition.skuId)
                            put("type", acquisition.type)
                            put("purchaseToken", acquisition.purchaseToken)
                        })
                    }
                })
            }
            BackendServer.Response(201, reply.toString())
        }
    }

    private fun register(billingPlatformId: String, body: JsonObject): Acquisition {
        val skuId = body.string("skuId")
        val token = body.string("purchaseToken")
        val acquisition = Acquisition(
            billingPlatformId = billingPlatformId,
            skuId = skuId,
            purchaseToken = token,
            priceCurrencyCode = body["priceCurrencyCode"]?.jsonPrimitive?.contentOrNull,
            priceAmountMicros = body["priceAmountMicros"]?.jsonPrimitive?.longOrNull,
            type = skuTypes[skuId] ?: "IN_APP_CONSUMABLE",
            id = acquisitions.firstOrNull { it.purchaseToken == token }?.id ?: UUID.randomUUID().toString(),
        )
        acquisitions += acquisition
        return acquisition
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}
