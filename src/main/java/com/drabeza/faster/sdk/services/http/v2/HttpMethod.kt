package com.drabeza.faster.sdk.services.http.v2

/**
 * The names are sent as the HTTP verbs.
 */
enum class HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
