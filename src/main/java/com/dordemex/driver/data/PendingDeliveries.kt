/*
 * Keeps a queue of pending delivery entries as one JSON array string in private SharedPreferences,
 * and deletes the signature files the entries point to by path. Each change first reads the whole
 * queue through all(), edits the list by orderId and writes it back through saveQueue, so add
 * keeps at most one entry per orderId. A signature file is deleted when its entry is removed,
 * replaced with a different path, or cleared. Reads never throw: data that cannot be parsed gives
 * an empty queue.
 */
package com.dordemex.driver.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fila de entregas pendentes, persistida em SharedPreferences.
 */
class PendingDeliveries(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("driver_pending_deliveries", Context.MODE_PRIVATE)
    private val gson = Gson()

    data class Entry(
        val orderId: Long,
        val code: String,
        val paymentReceived: Boolean,
        val queuedAt: Long,
        val signaturePath: String? = null,
        val order: DriverOrder? = null
    )

    /**
     * A parse failure, such as a missing order_id or code, drops the whole queue and returns an
     * empty list. A missing payment_received defaults to true, and a missing at defaults to 0.
     */
    fun all(): List<Entry> = runCatching {
        val array = JSONArray(prefs.getString(KEY, "[]"))
        (0 until array.length()).map {
            val json = array.getJSONObject(it)
            // A signature_path left out of the JSON reads as a blank string and becomes null.
            Entry(
                orderId = json.getLong("order_id"),
                code = json.getString("code"),
                paymentReceived = json.optBoolean("payment_received", true),
                queuedAt = json.optLong("at", 0L),
                signaturePath = json.optString("signature_path").ifBlank { null },
                // Um pedido salvo que não pode ser lido fica nulo, sem descartar a entrada.
                order = json.optJSONObject("order")?.let {
                    runCatching { gson.fromJson(it.toString(), DriverOrder::class.java) }.getOrNull()
                }
            )
        }
    }.getOrDefault(emptyList())

    fun ids(): Set<Long> = all().map { it.orderId }.toSet()

    /**
     * Creates the directory, if it is missing, on each call.
     */
    fun signatureDir(): File = File(appContext.filesDir, "pending_signatures").also { it.mkdirs() }

    /**
     * Replaces any entry with the same orderId and moves the new entry to the end of the queue.
     */
    fun add(entry: Entry) {
        val old = all().firstOrNull { it.orderId == entry.orderId }
        val next = all().filterNot { it.orderId == entry.orderId } + entry
        saveQueue(next)
        // A assinatura substituída deixa de ser referenciada pela fila.
        if (old?.signaturePath != entry.signaturePath) deleteSignature(old?.signaturePath)
    }

    @Throws(JSONException::class)
    fun remove(orderId: Long) {
        val all = all()
        val removed = all.firstOrNull { it.orderId == orderId }
        // For an unknown orderId, the queue is rewritten unchanged and no file is deleted.
        saveQueue(all.filterNot { it.orderId == orderId })
        deleteSignature(removed?.signaturePath)
    }

    /** Esvazia a fila e remove as assinaturas salvas. */
    fun clear() {
        val entries = all()
        // The entries are read before the key is removed, so their signature paths are still
        // known.
        prefs.edit().remove(KEY).apply()
        entries.forEach { deleteSignature(it.signaturePath) }
    }

    /**
     * put leaves out null signature_path and order values, and all() reads them back as null.
     */
    private fun saveQueue(list: List<Entry>) {
        val array = JSONArray(list.map {
            JSONObject()
                .put("order_id", it.orderId)
                .put("code", it.code)
                .put("payment_received", it.paymentReceived)
                .put("at", it.queuedAt)
                .put("signature_path", it.signaturePath)
                .put("order", it.order?.let { o -> JSONObject(gson.toJson(o)) })
        })
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private fun deleteSignature(path: String?) {
        // A null path does nothing, and failures while deleting are ignored.
        path?.let { runCatching { File(it).delete() } }
    }

    companion object { private const val KEY = "queue" }
}
