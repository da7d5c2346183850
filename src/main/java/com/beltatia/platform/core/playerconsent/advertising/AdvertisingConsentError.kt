/*
 * Holds an error's string code and message and renders them as a JSON object with those two keys,
 * or as its JSON text.
 */
package com.beltatia.platform.core.playerconsent.advertising

import org.json.JSONObject

data class AdvertisingConsentError(
    val code: String,
    val message: String,
) {
    fun toJsonObject(): JSONObject =
        JSONObject()
            .put("code", code)
            .put("message", message)

    fun toJsonString(): String =
        toJsonObject().toString()
}
