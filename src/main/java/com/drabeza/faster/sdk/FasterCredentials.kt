package com.drabeza.faster.sdk

import android.content.Context
import com.drabeza.faster.sdk.extensions.metadata

/**
 * The application key and signing secret the app is given, read from the manifest meta-data.
 * Missing values are empty, and signing then fails (requests go unsigned).
 */
class FasterCredentials private constructor(val applicationKey: String, val secret: String) {

    companion object {
        const val APPLICATION_KEY_METADATA = "com.drabeza.faster.sdk.application_key"
        const val SECRET_METADATA = "com.drabeza.faster.sdk.secret"
        private var instance: FasterCredentials? = null

        @Synchronized
        fun getInstance(context: Context): FasterCredentials = instance ?: FasterCredentials(
            context.metadata(APPLICATION_KEY_METADATA).orEmpty(),
            context.metadata(SECRET_METADATA).orEmpty()
        ).also { instance = it }
    }
}
