/*
 * Persists one SyncResponse as JSON in private SharedPreferences with the time of the last full
 * save; load yields null when nothing is stored or parsing fails.
 */
package com.dordemex.driver.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Guarda o último snapshot do sync nas SharedPreferences.
 */
class DriverCache(context: Context) {

    private val prefs = context.getSharedPreferences("driver_snapshot", Context.MODE_PRIVATE)

    private val gson = Gson()

    fun save(resp: SyncResponse) {
        prefs.edit()
            .putString(KEY_SNAPSHOT, gson.toJson(resp))
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun load(): SyncResponse? {
        val json = prefs.getString(KEY_SNAPSHOT, null) ?: return null
        return try {
            gson.fromJson(json, SyncResponse::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /** Atualiza só a lista `mine` no snapshot salvo. */
    fun updateMine(mine: List<DriverOrder>) {
        // With no snapshot stored, builds one whose other fields are null or false; savedAt is
        // left unchanged, so it still reflects the last full save.
        val current = load() ?: SyncResponse(null, null, null, null, null, null, false, null, null, mine, null, null, null)
        prefs.edit().putString(KEY_SNAPSHOT, gson.toJson(current.copy(mine = mine))).apply()
    }

    /**
     * Returns 0 when no snapshot has been saved or after clear.
     */
    fun savedAt(): Long = prefs.getLong(KEY_SAVED_AT, 0)

    fun clear() {
        prefs.edit().remove(KEY_SNAPSHOT).remove(KEY_SAVED_AT).apply()
    }

    private companion object {
        const val KEY_SNAPSHOT = "sync_snapshot"
        const val KEY_SAVED_AT = "sync_snapshot_at"
    }
}
