/*
 * Creates the SQLite file behind the request queue and can delete that file outright.
 */
package com.drabeza.faster.sdk.analytics.service.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

/**
 * The SQLite database holding the request_queue table.
 */
internal class RequestQueueDbHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Rows get ascending AUTOINCREMENT ids; headers and body may be null, while method, path,
        // priority and creation time are required.
        db.execSQL(
            "CREATE TABLE request_queue (${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "http_method TEXT NOT NULL, path TEXT NOT NULL, headers TEXT, body TEXT, " +
                "priority TEXT NOT NULL, priority_level INTEGER NOT NULL, created_at INTEGER NOT NULL)"
        )
    }

    /**
     * Any version change drops the table, so queued requests are lost rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS request_queue")
        onCreate(db)
    }

    fun deleteDatabase() {
        // The helper is closed first so that no open connection holds the file being deleted.
        close()
        context.deleteDatabase(DATABASE_NAME)
    }

    companion object {
        const val DATABASE_NAME = "faster_request_queue.db"
        const val DATABASE_VERSION = 1
    }
}
