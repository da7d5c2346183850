package com.drabeza.faster.sdk.services.http.v2

/**
 * Marks a class sent as a JSON request body.
 */
interface RequestBody
