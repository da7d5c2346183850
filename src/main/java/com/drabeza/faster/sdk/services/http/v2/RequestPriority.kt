package com.drabeza.faster.sdk.services.http.v2

/**
 * The same priorities as the v1 queue's.
 */
typealias RequestPriority = com.drabeza.faster.sdk.services.http.v1.RequestPriority
