/*
 * Keeps the current session in memory and writes each change as JSON to internal storage, reading
 * it back once when the store is built.
 */
package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.squareup.moshi.Moshi

/**
 * Holds the current session, kept as JSON in internal storage so it outlives the process.
 */
internal class SessionStore(
    storage: StorageService,
    moshi: Moshi
) {
    private val adapter = moshi.adapter(Session::class.java)
    private val internalStorage = storage.take(StorageType.INTERNAL)
    /**
     * A missing key gives null; JSON that fails to parse is logged and also gives null, so the
     * store starts empty instead of throwing.
     */
    private var session: Session? = runCatching { internalStorage[SESSION_KEY]?.let { adapter.fromJson(it) } }
        .onFailure { FasterAnalyticsLogger.error("Error while parsing Session json...", it) }
        .getOrNull()

    @Synchronized
    fun getSession(): Session? = session

    /**
     * Memory is updated before storage, and reads and writes both lock this store, so a reader
     * waits until the write has finished.
     */
    @Synchronized
    fun setSession(session: Session) {
        this.session = session
        internalStorage.put(SESSION_KEY, adapter.toJson(session))
    }

    companion object {
        private const val SESSION_KEY = "faster_session"
    }
}
