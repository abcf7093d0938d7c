/*
 * Persists History records as JSON in a SQLite table keyed by scope and id. Each row has an update
 * timestamp that orders lists and is copied back into updatedAt.
 */
package org.lanladex.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import androidx.core.database.sqlite.transaction

import org.json.JSONObject

class HistoryStore(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE history (scope TEXT, id TEXT, data TEXT NOT NULL, updated INTEGER NOT NULL, PRIMARY KEY(scope,id))")

    /**
     * Runs as one transaction. The entry is stored under its identity, then any row kept under its
     * plain id or under replaceId is deleted, so one row per item remains.
     */
    fun put(scope: String, entry: History, replaceId: String? = null) = writableDatabase.transaction {
        execSQL("INSERT OR REPLACE INTO history(scope,id,data,updated) VALUES(?,?,?,?)", arrayOf(scope, entry.media.identity, entry.json().toString(), System.currentTimeMillis()))
        if (entry.media.id != entry.media.identity) delete("history", "scope=? AND id=?", arrayOf(scope, entry.media.id))
        if (replaceId != null && replaceId != entry.media.identity) delete("history", "scope=? AND id=?", arrayOf(scope, replaceId))
    }

    fun get(scope: String, id: String) = list(scope, id).firstOrNull()

    /**
     * Looks up the identity first, then falls back to the plain id.
     */
    fun get(scope: String, media: Media) = get(scope, media.identity) ?: get(scope, media.id)

    /**
     * Without an id, returns the 250 most recently updated rows. With an id, the primary key
     * allows at most one row.
     */
    fun list(scope: String, id: String? = null): List<History> = readableDatabase.rawQuery(
        "SELECT data,updated FROM history WHERE scope=?${if (id == null) " ORDER BY updated DESC LIMIT 250" else " AND id=?"}",
        if (id == null) arrayOf(scope) else arrayOf(scope, id),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(History.parse(JSONObject(cursor.getString(0))).copy(updatedAt = cursor.getLong(1))) } }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
