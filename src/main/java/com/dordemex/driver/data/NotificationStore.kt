package com.dordemex.driver.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Histórico local de notificações do entregador, guardado em SharedPreferences.
 * Mantém no máximo 50 itens, do mais recente ao mais antigo.
 */
class NotificationStore(context: Context) {

    data class Item(
        val id: Long,
        val orderId: Long,
        val kind: String,
        val title: String,
        val text: String,
        val at: Long
    )

    private val prefs: SharedPreferences = context.getSharedPreferences("driver_notifs", Context.MODE_PRIVATE)

    fun add(kind: String, title: String, text: String, orderId: Long = 0L) {
        val now = System.currentTimeMillis()
        val all = all().toMutableList()
        // Substitui o item anterior do mesmo pedido e tipo (exceto sem pedido)
        all.removeAll { it.orderId == orderId && it.kind == kind && orderId != 0L }
        /**
         * Both id and at take the insertion time in milliseconds. The id moves one past the newest
         * id when adds share a millisecond, since the inbox keys its rows by id.
         */
        all.add(0, Item(maxOf(now, (all.maxOfOrNull { it.id } ?: 0L) + 1), orderId, kind, title, text, now))
        /**
         * The newest item sits at index 0, so take(50) drops the oldest ones.
         */
        val trimmed = all.take(50)
        val arr = JSONArray()
        trimmed.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("orderId", it.orderId).put("kind", it.kind)
                    .put("title", it.title).put("text", it.text).put("at", it.at)
            )
        }
        /**
         * The whole list is rewritten on every add; apply saves it asynchronously.
         */
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    fun all(): List<Item> {
        val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        // Unparsable stored JSON yields an empty list instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing keys read as 0 or an empty string.
                Item(
                    o.optLong("id"), o.optLong("orderId"), o.optString("kind"),
                    o.optString("title"), o.optString("text"), o.optLong("at")
                )
            }
        }.getOrDefault(emptyList())
    }

    fun markAllRead() {
        prefs.edit().putLong(KEY_READ_AT, System.currentTimeMillis()).apply()
    }

    fun readAt(): Long = prefs.getLong(KEY_READ_AT, 0L)

    /**
     * Only items with at strictly after the last markAllRead count; with no mark yet, readAt is 0
     * and every item counts.
     */
    fun unreadCount(): Int {
        val readAt = readAt()
        return all().count { it.at > readAt }
    }

    /**
     * Only the items are removed; read_at is kept.
     */
    fun clear() {
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    private companion object {
        const val KEY_ITEMS = "items"
        const val KEY_READ_AT = "read_at"
    }
}
