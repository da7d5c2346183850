package com.drabeza.faster.sdk.services.http.v2

/**
 * The same verbs as the v1 client's.
 */
typealias HttpMethod = com.drabeza.faster.sdk.services.http.v1.HttpMethod
