package com.drabeza.faster.sdk.analytics.service.queue

import android.content.Context
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.http.v1.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The request queue kept in SQLite, so requests outlive the process until they are sent. Past
 * [MAX_SIZE] rows the row that would be sent last is dropped.
 */
internal class PersistentRequestQueue private constructor(private val db: RequestQueueDbService) {

    @Synchronized
    fun add(request: Request): Long {
        if (db.queueSize() >= MAX_SIZE) db.removeQueueLast()
        return db.queueAdd(request)
    }

    suspend fun addSus(request: Request): Long = withContext(Dispatchers.IO) { add(request) }

    fun size(): Int = db.queueSize()

    fun peek(): RequestRow? = db.queuePeek()

    fun remove(row: RequestRow): Boolean = db.remove(row.id)

    companion object {
        const val MAX_SIZE = 10_000
        private var instance: PersistentRequestQueue? = null

        @Synchronized
        fun getInstance(context: Context): PersistentRequestQueue = instance
            ?: PersistentRequestQueue(RequestQueueDbService.getInstance(context, AnalyticsService.moshi)).also { instance = it }
    }
}
