package com.drabeza.faster.sdk.account.storage

/**
 * The account keeps its values (auth token, Games player) in the SDK's preferences storage.
 */
typealias SharedPreferencesService = com.drabeza.faster.sdk.services.storage.SharedPreferencesService
