/*
 * Keeps outgoing HTTP requests in the SQLite table request_queue so they can be sent later in
 * priority order. queueAdd writes the method, the path, the headers and body as Moshi JSON, the
 * priority and the creation time into a row. queuePeek reads back the single highest-level, oldest
 * row and rebuilds it into a Request, with a completion delegate chosen from its path; remove then
 * deletes that row by id. removeQueueLast evicts the row that queuePeek would reach last. Every
 * write goes through prepareForWrite, which turns SQLite failures into -1 and calls the helper's
 * deleteDatabase.
 */
package com.drabeza.faster.sdk.analytics.service.queue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.provider.BaseColumns
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.services.http.v1.HttpMethod
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.http.v1.RequestPriority
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.util.Date

internal class RequestQueueDbService private constructor(
    val context: Context,
    moshi: Moshi,
    private val requestDelegateFactory: RequestCompletionDelegateFactory = RequestCompletionDelegateFactory()
) {

    companion object {
        /**
         * Created on the first getInstance call and then kept in this static field; the Context
         * passed on that first call is retained by the instance.
         */
        private var instance: RequestQueueDbService? = null

        /**
         * Synchronized so that concurrent first calls build only one instance; later calls ignore
         * their context and moshi arguments and return the existing instance.
         */
        @Synchronized
        fun getInstance(context: Context, moshi: Moshi): RequestQueueDbService =
            instance ?: RequestQueueDbService(context, moshi).apply { instance = this }
    }

    /**
     * The body is stored as the JSON text of a map and is read back through the same adapter.
     */
    private val bodyAdapter = moshi.adapter<Map<String, Any?>>(Map::class.java as Type)
    /**
     * Headers are stored as a JSON array of string pairs, using a parameterized List<Pair<String,
     * String>> type.
     */
    private val headerAdapter = moshi.adapter<List<Pair<String, String>>>(
        Types.newParameterizedType(
            List::class.java,
            Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)
        )
    )

    private val dbHelper = RequestQueueDbHelper(context)
    /**
     * Opened once at construction; every query and write below reuses this connection.
     */
    private val db = dbHelper.writableDatabase

    /**
     * Returns the new row id, or -1 when the insert fails, either inside insert itself or through
     * prepareForWrite.
     */
    fun queueAdd(request: Request): Long {
        val values = ContentValues().apply {
            put("http_method", request.method.name)
            put("path", request.path)
            put("headers", headerAdapter.toJson(request.headers))
            put("body", bodyAdapter.toJson(request.body))
            put("priority", request.priority.name)
            // The numeric level is the column used for ordering; the enum name in priority is what
            // gets rebuilt on read.
            put("priority_level", request.priority.level)
            // Stored as epoch milliseconds, so among rows of equal level the earlier-created one
            // sorts first.
            put("created_at", request.createdAt.time)
        }
        return db.prepareForWrite { it.insert("request_queue", null, values) }.toLong()
    }

    /**
     * Returns null when the table is empty or when any read or parse step throws.
     */
    fun queuePeek(): RequestRow? {
        val results: List<RequestRow>

        val projection = arrayOf(
            BaseColumns._ID,
            "http_method",
            "path",
            "headers",
            "body",
            "priority",
            "priority_level",
            "created_at"
        )
        // Highest level first, then oldest first. For rows (level 2, t=5), (level 2, t=3) and
        // (level 1, t=1), the row with level 2 and t=3 is returned.
        val sortOrder = "priority_level DESC, created_at ASC"
        val limit = "1"

        val cursor = db.query(
            "request_queue", projection, null, null,
            null, null, sortOrder, limit
        )
        try {
            cursor.use {
                // The sequence ends when moveToNext fails; with a limit of 1 it yields at most one
                // element.
                results = generateSequence {
                    if (!cursor.moveToNext()) {
                        null
                    } else {
                        val id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                        val httpMethod = cursor.getString(
                            cursor.getColumnIndex("http_method")
                        )
                        val requestPath =
                            cursor.getString(
                                cursor.getColumnIndex("path")
                            )
                        // Read through getStringSafely, so a table without a headers column gives
                        // null headers instead of failing.
                        val requestHeaders = cursor.getStringSafely(
                            "headers"
                        )
                        val requestBody = cursor.getString(
                            cursor.getColumnIndex("body")
                        )
                        val requestPriority = cursor.getString(
                            cursor.getColumnIndex("priority")
                        )
                        val requestCreatedAt = cursor.getLong(
                            cursor.getColumnIndex("created_at")
                        )


                        // valueOf throws for a stored name that the enum does not contain, and the
                        // catch below turns that into a null result.
                        Request(
                            HttpMethod.valueOf(httpMethod),
                            requestPath,
                            requestHeaders?.let { headerAdapter.fromJson(requestHeaders) },
                            bodyAdapter.fromJson(requestBody),
                            RequestPriority.valueOf(requestPriority),
                            Date(requestCreatedAt)
                        ).let {
                            RequestRow(
                                id,
                                it,
                                requestDelegateFactory.makeBasedOnPath(requestPath)
                            )
                        }
                    }
                }.toList()
            }
        } catch (e: Exception) {
            Log.error("Error while trying to use the db cursor", e)
            return null
        }

        return results.getOrNull(0)
    }

    /**
     * getColumnIndex returns -1 for a missing column; that case is logged and mapped to null.
     */
    private fun Cursor.getStringSafely(columnName: String): String? {
        val columnIndex = getColumnIndex(columnName)
        if (columnIndex == -1) {
            FasterAnalyticsLogger.info(
                "This Request table has no column: $columnName."
            )
            return null
        } else {
            return getString(columnIndex)
        }
    }

    /**
     * Counts every row; returns 0 when the count query yields no row or throws.
     */
    fun queueSize(): Int {

        val queryString = "SELECT count(*) FROM request_queue"
        val cursor = db.rawQuery(queryString, null)
        try {
            cursor.use {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0).toInt()
                }
            }
        } catch (e: Exception) {
            Log.error("Error while trying to use the db cursor", e)
            return 0
        }
        return 0
    }

    fun remove(requestId: Long): Boolean {
        // Define 'where' part of query.
        val selection = "${BaseColumns._ID} = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(requestId.toString())
        // Issue SQL statement.
        val deletedRows = db.prepareForWrite { it.delete("request_queue", selection, selectionArgs) }
        // A missing id deletes 0 rows and a failed write returns -1, so both give false.
        return deletedRows.toInt() > 0
    }

    /**
     * Drops the lowest-level row, taking the newest within that level. It does nothing on an empty
     * table.
     */
    fun removeQueueLast() {
        val projection = arrayOf(
            BaseColumns._ID,
            "priority_level",
            "created_at"
        )
        // For rows (level 1, t=1), (level 1, t=4) and (level 2, t=2), the row with level 1 and t=4
        // is deleted.
        val sortOrder = "priority_level ASC, created_at DESC"
        val limit = "1"
        var id: Long? = null

        val cursor = db.query(
            "request_queue",
            projection,
            null,
            null,
            null,
            null,
            sortOrder,
            limit
        )
        try {
            cursor.use {
                id = if (cursor.moveToFirst()) {
                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // A read failure leaves id null, so no delete is issued.
            Log.error("Error while trying to use the db cursor", e)
        }

        if (id != null) {
            val selection = "${BaseColumns._ID} = ?"
            val selectionArgs = arrayOf(id.toString())
            db.prepareForWrite { it.delete("request_queue", selection, selectionArgs) }
        }
    }

    /**
     * Runs a write and returns its result. After a caught SQLiteException or StackOverflowError it
     * returns -1 instead; any other exception propagates.
     */
    private fun SQLiteDatabase.prepareForWrite(
        block: (SQLiteDatabase) -> Number
    ): Number {
        return try {
            block.invoke(this)
        } catch (ex: SQLiteException) {
            handleSqlWriteError(ex)
            -1
        } catch (ex: StackOverflowError) {
            handleSqlWriteError(ex)
            -1
        }
    }

    private fun handleSqlWriteError(throwable: Throwable) {
        FasterAnalyticsLogger.error("Write to SQLite failed. The database will be deleted :/", throwable)
        dbHelper.deleteDatabase()
    }
}
