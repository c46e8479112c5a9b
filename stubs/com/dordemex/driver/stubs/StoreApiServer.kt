/**
 * Stand-in for the store system's REST API (the `/sistema/api/` backend the driver app talks to),
 * run in-process on okhttp3 MockWebServer and seeded from a JSON file (stubs/seed.json by default;
 * any file of the same shape works). State is kept in memory and every request is handled under
 * one lock. Not the real backend: only the calls in DriverApi are served.
 */
package com.dordemex.driver.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StoreApiServer(private val seed: File = File("stubs/seed.json")) {

    /** While true the server is down and its port refuses connections: the client sees an IOException. */
    var offline: Boolean = false
        set(value) {
            if (value == field) return
            field = value
            if (value) server.shutdown() else listen(server.port)
        }

    private var server = MockWebServer()
    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val random = SecureRandom()
    private val zone: ZoneId = ZoneId.systemDefault()
    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private var base = ""

    private var store = JsonObject()
    private var assignMode: String? = null
    private var appConfig: JsonElement = JsonNull.INSTANCE
    private val drivers = mutableListOf<Driver>()
    private val orders = linkedMapOf<Long, Order>()
    private val tokens = mutableMapOf<String, Long>()
    private val files = mutableMapOf<String, ByteArray>()
    private val deviceLog = mutableListOf<Pair<String, String>>()
    private val locationLog = mutableListOf<Triple<String, Double, Double>>()
    private val requestLog = mutableListOf<String>()

    private class Driver(
        val id: Long, var name: String, val email: String, var phone: String?, var password: String,
        var cpf: String?, var cnh: String?, var vehicleType: String?, var vehiclePlate: String?,
        var appStatus: String, var reviewNote: String?, var storeStatus: String,
        var isOnline: Boolean, val ratingAvg: Double?, val ratingCount: Int,
        val files: MutableMap<String, ByteArray> = mutableMapOf(),
    ) {
        val approved get() = appStatus == "approved" && storeStatus == "approved"
    }

    /** json holds what the app may see; pin, driver and settlement stay outside it. */
    private class Order(
        val id: Long, val json: JsonObject, val pin: String, var driverId: Long?, val settled: Boolean,
        val rejectedBy: MutableSet<Long> = mutableSetOf(),
    ) {
        var status: String?
            get() = json.str("status")
            set(v) = json.addProperty("status", v)
    }

    private class Reply(val code: Int, val json: JsonElement? = null, val bytes: ByteArray? = null, val type: String? = null)

    private class Part(val name: String, val filename: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    private class Call(val req: RecordedRequest, val body: ByteArray) {
        val contentType = req.getHeader("Content-Type") ?: ""
        val isMultipart get() = contentType.startsWith("multipart/", ignoreCase = true)
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
        }
        val parts: Map<String, Part> by lazy { parseMultipart(contentType, body) }
    }

    fun start(): String {
        synchronized(lock) { load() }
        // A fixed port (address reuse on) lets the server come back on it after going offline.
        listen(ServerSocket(0).use { it.localPort })
        base = "http://127.0.0.1:${server.port}/sistema/api/"
        return base
    }

    /** Serves on 127.0.0.1 at [port]; the state survives a restart. */
    private fun listen(port: Int) {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    // ---- views for tests ----

    /** The order as the server holds it, plus pin, driver (e-mail), settled and rejected_by (e-mails). */
    fun order(id: Long): Map<String, Any?>? = synchronized(lock) {
        val o = orders[id] ?: return null
        @Suppress("UNCHECKED_CAST")
        val m = (plain(o.json) as Map<String, Any?>).toMutableMap()
        m["pin"] = o.pin
        m["driver"] = o.driverId?.let { driverById(it)?.email }
        m["settled"] = o.settled
        m["rejected_by"] = o.rejectedBy.mapNotNull { driverById(it)?.email }
        m
    }

    /** A driver's account: id, name, email, phone, cpf, cnh_number, vehicle_*, statuses, files (part names). */
    fun driver(email: String): Map<String, Any?>? = synchronized(lock) {
        val d = driverByEmail(email) ?: return null
        mapOf(
            "id" to d.id, "name" to d.name, "email" to d.email, "phone" to d.phone, "cpf" to d.cpf,
            "cnh_number" to d.cnh, "vehicle_type" to d.vehicleType, "vehicle_plate" to d.vehiclePlate,
            "application_status" to d.appStatus, "review_note" to d.reviewNote,
            "store_status" to d.storeStatus, "files" to d.files.keys.sorted(),
        )
    }

    val devices: List<Pair<String, String>> get() = synchronized(lock) { deviceLog.toList() }
    val locations: List<Triple<String, Double, Double>> get() = synchronized(lock) { locationLog.toList() }

    /** "METHOD path" of every request served, path relative to the API base (e.g. "GET driver/sync"). */
    fun requests(): List<String> = synchronized(lock) { requestLog.toList() }

    // ---- seed ----

    private fun load() {
        val text = if (seed.exists()) seed.readText()
        else javaClass.getResource("/" + seed.name)?.readText() ?: error("seed not found: $seed")
        val root = JsonParser.parseString(text).asJsonObject
        val now = ZonedDateTime.now(zone)
        store = root.obj("store") ?: JsonObject()
        assignMode = root.str("assign_mode")
        appConfig = root.get("app") ?: JsonNull.INSTANCE
        drivers.clear(); orders.clear(); tokens.clear(); files.clear()
        deviceLog.clear(); locationLog.clear(); requestLog.clear()
        for (e in root.arr("drivers")) {
            val j = e.asJsonObject
            drivers += Driver(
                id = j.get("id").asLong, name = j.str("name") ?: "", email = j.str("email")!!.lowercase(),
                phone = j.str("phone"), password = j.str("password") ?: "", cpf = j.str("cpf"),
                cnh = j.str("cnh_number"), vehicleType = j.str("vehicle_type"), vehiclePlate = j.str("vehicle_plate"),
                appStatus = j.str("application_status") ?: "approved", reviewNote = j.str("review_note"),
                storeStatus = j.str("store_status") ?: "approved", isOnline = j.bool("is_online"),
                ratingAvg = j.num("rating_avg"), ratingCount = j.num("rating_count")?.toInt() ?: 0,
            )
        }
        for (e in root.arr("orders")) {
            val j = e.asJsonObject.deepCopy()
            val pin = j.str("pin") ?: "%04d".format(random.nextInt(10000))
            val driverEmail = j.str("driver")
            val settled = j.bool("settled")
            listOf("pin", "driver", "settled").forEach { j.remove(it) }
            for (key in j.keySet().toList()) {
                if (key.endsWith("_at") || key == "scheduled_for") j.str(key)?.let { j.addProperty(key, resolveTime(it, now)) }
            }
            if (!j.has("tenant_id")) j.add("tenant_id", store.get("id"))
            if (!j.has("store_name")) j.add("store_name", store.get("name"))
            if (!j.has("store_address")) j.add("store_address", store.get("address"))
            if (!j.has("store_phone")) j.add("store_phone", store.get("phone"))
            if (!j.has("items_count")) j.addProperty("items_count", j.arr("items").size())
            if (!j.has("driver_history")) j.add("driver_history", JsonArray())
            val id = j.get("id").asLong
            orders[id] = Order(id, j, pin, driverEmail?.let { driverByEmail(it)?.id }, settled)
        }
    }

    /** "now", "today", "yesterday", "N minutes|hours|days ago"; anything else is kept as written. */
    private fun resolveTime(v: String, now: ZonedDateTime): String {
        val t = v.trim().lowercase()
        val m = Regex("""(\d+)\s+(minute|hour|day)s?\s+ago""").matchEntire(t)
        val at = when {
            t == "now" -> now
            t == "today" -> maxOf(now.minusHours(2), now.toLocalDate().atStartOfDay(zone))
            t == "yesterday" -> now.minusDays(1)
            m != null -> {
                val n = m.groupValues[1].toLong()
                when (m.groupValues[2]) { "minute" -> now.minusMinutes(n); "hour" -> now.minusHours(n); else -> now.minusDays(n) }
            }
            else -> return v
        }
        return at.format(isoFmt)
    }

    // ---- routing ----

    private fun handle(req: RecordedRequest): MockResponse {
        val body = req.body.readByteArray()
        val path = req.requestUrl?.encodedPath ?: req.path ?: "/"
        val prefix = "/sistema/api/"
        val rel = if (path.startsWith(prefix)) path.removePrefix(prefix) else path
        val method = req.method ?: "GET"
        val reply = synchronized(lock) {
            requestLog += "$method $rel"
            try {
                if (!path.startsWith(prefix)) notFoundRoute() else route(method, rel.trimEnd('/').split('/'), Call(req, body))
            } catch (e: Exception) {
                Reply(500, msg("Erro interno: ${e.javaClass.simpleName}"))
            }
        }
        val res = MockResponse().setResponseCode(reply.code)
        if (reply.bytes != null) {
            res.setHeader("Content-Type", reply.type ?: "application/octet-stream").setBody(Buffer().write(reply.bytes))
        } else {
            res.setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(reply.json ?: JsonObject()))
        }
        return res
    }

    private fun route(method: String, seg: List<String>, call: Call): Reply {
        if (method == "GET" && seg.size == 2 && seg[0] == "files") {
            val bytes = files[seg[1]] ?: return Reply(404, msg("Arquivo não encontrado."))
            return Reply(200, bytes = bytes, type = if (seg[1].endsWith(".png")) "image/png" else "image/jpeg")
        }
        if (seg.firstOrNull() != "driver" || seg.size < 2) return notFoundRoute()
        if (method == "POST" && seg.size == 2 && seg[1] == "login") return login(call)
        if (method == "POST" && seg.size == 2 && seg[1] == "register") return register(call)
        val known = when {
            seg.size == 2 -> (method == "GET" && seg[1] == "sync") || (method == "POST" && seg[1] in setOf("device", "location"))
            seg[1] != "orders" || seg[2].toLongOrNull() == null -> false
            seg.size == 3 -> method == "GET"
            seg.size == 4 -> method == "POST" && seg[3] in setOf("accept", "reject", "deliver", "proof")
            else -> false
        }
        if (!known) return notFoundRoute()
        val auth = call.req.getHeader("Authorization") ?: ""
        val d = tokens[auth.removePrefix("Bearer ").trim()]?.let { driverById(it) }
        if (!auth.startsWith("Bearer ") || d == null) return Reply(401, msg("Não autenticado."))
        if (seg.size == 2) return when (seg[1]) {
            "sync" -> sync(d)
            "device" -> device(d, call)
            else -> location(d, call)
        }
        val o = orders[seg[2].toLong()] ?: return orderNotFound()
        return when (seg.getOrNull(3)) {
            null -> if (visible(o, d)) Reply(200, orderReply(o)) else orderNotFound()
            "accept" -> accept(d, o)
            "reject" -> reject(d, o)
            "deliver" -> deliver(d, o, call)
            else -> proof(d, o, call)
        }
    }

    // ---- handlers ----

    private fun login(call: Call): Reply {
        val email = call.json.str("email")?.trim()?.lowercase()
        val d = email?.let { driverByEmail(it) }
        if (d == null || d.password != call.json.str("password")) return Reply(401, msg("E-mail ou senha inválidos."))
        return Reply(200, JsonObject().apply {
            addProperty("token", newToken(d))
            addProperty("token_type", "Bearer")
            add("message", JsonNull.INSTANCE)
            add("user", JsonObject().apply {
                addProperty("id", d.id.toString()); addProperty("name", d.name); addProperty("email", d.email)
            })
        })
    }

    private fun register(call: Call): Reply {
        if (!call.isMultipart) return validation(linkedMapOf("name" to "O nome é obrigatório."))
        val p = call.parts
        fun f(name: String) = p[name]?.takeIf { it.filename == null }?.text?.trim().orEmpty()
        val errors = linkedMapOf<String, String>()
        val required = linkedMapOf(
            "name" to "O nome é obrigatório.", "email" to "O e-mail é obrigatório.",
            "phone" to "O telefone é obrigatório.", "password" to "A senha é obrigatória.",
            "password_confirmation" to "Confirme a senha.", "cpf" to "O CPF é obrigatório.",
            "cnh_number" to "O número da CNH é obrigatório.", "vehicle_type" to "O tipo de veículo é obrigatório.",
            "vehicle_plate" to "A placa do veículo é obrigatória.",
        )
        val bike = f("vehicle_type").lowercase() in setOf("bike", "bicicleta", "bicycle")
        for ((k, m) in required) if (f(k).isEmpty() && !(k == "vehicle_plate" && bike)) errors[k] = m
        val email = f("email").lowercase()
        val password = p["password"]?.text.orEmpty()
        if ("email" !in errors && !Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(email)) errors["email"] = "Informe um e-mail válido."
        if ("password" !in errors && password.length < 6) errors["password"] = "A senha deve ter pelo menos 6 caracteres."
        if ("password" !in errors && "password_confirmation" !in errors && password != p["password_confirmation"]?.text)
            errors["password"] = "A confirmação da senha não confere."
        if (f("terms_accepted") !in setOf("1", "true", "on", "yes")) errors["terms_accepted"] = "Você precisa aceitar os termos de uso."
        if (errors.isNotEmpty()) return validation(errors)

        val existing = driverByEmail(email)
        if (existing != null && !(existing.appStatus == "rejected" && existing.password == password))
            return validation(linkedMapOf("email" to "Este e-mail já está cadastrado."))
        val d = existing ?: Driver(
            id = (drivers.maxOfOrNull { it.id } ?: 0) + 1, name = "", email = email, phone = null,
            password = password, cpf = null, cnh = null, vehicleType = null, vehiclePlate = null,
            appStatus = "pending", reviewNote = null, storeStatus = "pending", isOnline = false,
            ratingAvg = null, ratingCount = 0,
        ).also { drivers += it }
        d.name = f("name"); d.phone = f("phone"); d.cpf = f("cpf"); d.cnh = f("cnh_number")
        d.vehicleType = f("vehicle_type"); d.vehiclePlate = f("vehicle_plate").uppercase()
        d.appStatus = "pending"; d.reviewNote = null; d.storeStatus = "pending"
        for (name in listOf("doc_photo", "selfie", "signature")) {
            p[name]?.takeIf { it.bytes.isNotEmpty() }?.let { d.files[name] = it.bytes }
        }
        return Reply(if (existing == null) 201 else 200, JsonObject().apply {
            addProperty("token", newToken(d))
            add("application", JsonObject().apply {
                addProperty("status", d.appStatus); addProperty("cpf", d.cpf); addProperty("cnh_number", d.cnh)
                addProperty("vehicle_type", d.vehicleType); addProperty("vehicle_plate", d.vehiclePlate)
            })
            addProperty("message", "Cadastro enviado!")
        })
    }

    private fun sync(d: Driver): Reply {
        val today = LocalDate.now(zone)
        val mine = orders.values.filter { isMine(it, d) }.sortedBy { it.id }
        val history = orders.values.filter { isHistory(it, d) }
            .sortedByDescending { parseTime(it.json.str("delivered_at")) ?: OffsetDateTime.MIN }
        val deliveredToday = history.filter { o ->
            parseTime(o.json.str("delivered_at"))?.atZoneSameInstant(zone)?.toLocalDate() == today
        }
        fun cash(o: Order) = o.json.str("payment_method") == "cash"
        val unsettled = history.filter { !it.settled }
        val stats = JsonObject().apply {
            addProperty("delivered_today", deliveredToday.size)
            addProperty("fees_today", money(deliveredToday.sumOf { it.json.num("driver_fee") ?: 0.0 }))
            addProperty("cash_today", money(deliveredToday.filter(::cash).sumOf { it.json.num("total") ?: 0.0 }))
            addProperty("owe_driver", money(unsettled.sumOf { it.json.num("driver_fee") ?: 0.0 }))
            addProperty("owe_store", money(unsettled.filter(::cash).sumOf { it.json.num("total") ?: 0.0 }))
        }
        val driver = JsonObject().apply {
            addProperty("id", d.id); addProperty("name", d.name); addProperty("phone", d.phone)
            addProperty("email", d.email); add("tenant", store.get("name")); addProperty("is_online", d.isOnline)
            addProperty("active_deliveries", mine.size); addProperty("vehicle_type", d.vehicleType)
            addProperty("vehicle_plate", d.vehiclePlate); addProperty("rating_avg", d.ratingAvg)
            addProperty("rating_count", d.ratingCount)
        }
        return Reply(200, JsonObject().apply {
            add("driver", driver)
            add("stats", stats)
            add("store", JsonObject().apply {
                add("name", store.get("name")); add("address", store.get("address")); add("phone", store.get("phone"))
            })
            addProperty("assign_mode", assignMode)
            add("stores", JsonArray().apply {
                add(JsonObject().apply { add("id", store.get("id")); add("name", store.get("name")); addProperty("status", d.storeStatus) })
            })
            add("application", applicationJson(d))
            addProperty("platform", false)
            add("available", list(orders.values.filter { isAvailable(it, d) }.sortedBy { it.id }))
            add("returned", JsonArray())
            add("mine", list(mine))
            add("incoming", JsonArray())
            add("history", list(history))
            add("app", appConfig)
        })
    }

    private fun accept(d: Driver, o: Order): Reply {
        if (o.driverId == d.id && o.status == "delivering") return Reply(200, orderReply(o))
        if (o.driverId != null) return Reply(422, msg("Pedido já foi aceito por outro entregador."))
        if (!d.approved) return Reply(403, msg("Seu cadastro ainda não foi aprovado."))
        if (o.status != "ready") return Reply(422, msg("Pedido não está disponível."))
        o.driverId = d.id
        o.status = "delivering"
        o.rejectedBy.remove(d.id)
        return Reply(200, orderReply(o))
    }

    private fun reject(d: Driver, o: Order): Reply {
        when {
            isAvailable(o, d) || (o.driverId == null && d.id in o.rejectedBy) -> o.rejectedBy += d.id
            isMine(o, d) -> { o.driverId = null; o.status = "ready"; o.rejectedBy += d.id }
            isHistory(o, d) -> return Reply(422, msg("Pedido já entregue."))
            else -> return orderNotFound()
        }
        return Reply(200, orderReply(o))
    }

    private fun deliver(d: Driver, o: Order, call: Call): Reply {
        if (isHistory(o, d)) return Reply(422, msg("Pedido já entregue."))
        if (o.driverId != d.id) {
            return if (isAvailable(o, d)) Reply(422, msg("Aceite o pedido antes de entregar.")) else orderNotFound()
        }
        if (o.status != "delivering") return Reply(422, msg("Pedido não está em rota de entrega."))
        val via: String
        val paid: Boolean
        if (call.isMultipart) {
            val sig = call.parts["signature"]
            if (sig == null || sig.bytes.isEmpty()) return Reply(422, msg("Assinatura do cliente obrigatória."))
            val name = "signature_${o.id}.png"
            files[name] = sig.bytes
            o.json.addProperty("signature_url", base + "files/" + name)
            via = "signature"
            paid = call.parts["payment_received"]?.text?.trim() in setOf("1", "true")
        } else {
            val code = call.json.str("code")?.trim().orEmpty()
            if (code.isEmpty()) return Reply(422, msg("Informe o PIN de entrega."))
            if (code != o.pin) return Reply(422, msg("PIN incorreto."))
            via = "code"
            paid = call.json.bool("payment_received")
        }
        o.status = "delivered"
        o.json.addProperty("delivered_at", ZonedDateTime.now(zone).format(isoFmt))
        o.json.addProperty("delivered_via", via)
        if (paid) o.json.addProperty("payment_status", "paid")
        return Reply(200, orderReply(o))
    }

    private fun proof(d: Driver, o: Order, call: Call): Reply {
        if (o.driverId != d.id) return orderNotFound()
        val photo = if (call.isMultipart) call.parts["photo"] else null
        if (photo == null || photo.bytes.isEmpty()) return Reply(422, msg("Envie a foto do comprovante."))
        val name = "proof_${o.id}.jpg"
        files[name] = photo.bytes
        val url = base + "files/" + name
        o.json.addProperty("proof_url", url)
        return Reply(200, JsonObject().apply { addProperty("proof_url", url) })
    }

    private fun device(d: Driver, call: Call): Reply {
        val token = call.json.str("token")?.trim()
        if (token.isNullOrEmpty()) return validation(linkedMapOf("token" to "O token do aparelho é obrigatório."))
        deviceLog += d.email to token
        return Reply(200, JsonObject())
    }

    private fun location(d: Driver, call: Call): Reply {
        val lat = call.json.num("lat")
        val lng = call.json.num("lng")
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0)
            return validation(linkedMapOf("lat" to "Localização inválida."))
        locationLog += Triple(d.email, lat, lng)
        return Reply(200, JsonObject())
    }

    // ---- helpers ----

    private fun isAvailable(o: Order, d: Driver) =
        d.approved && o.driverId == null && o.status == "ready" && d.id !in o.rejectedBy
    private fun isMine(o: Order, d: Driver) = o.driverId == d.id && o.status == "delivering"
    private fun isHistory(o: Order, d: Driver) = o.driverId == d.id && o.status == "delivered"
    private fun visible(o: Order, d: Driver) = isAvailable(o, d) || o.driverId == d.id

    private fun driverById(id: Long) = drivers.firstOrNull { it.id == id }
    private fun driverByEmail(email: String) = drivers.firstOrNull { it.email == email.trim().lowercase() }

    private fun newToken(d: Driver): String {
        val bytes = ByteArray(20).also(random::nextBytes)
        val token = "${d.id}|" + bytes.joinToString("") { "%02x".format(it) }
        tokens[token] = d.id
        return token
    }

    private fun applicationJson(d: Driver) = JsonObject().apply {
        addProperty("status", d.appStatus); addProperty("review_note", d.reviewNote)
        addProperty("cpf", d.cpf); addProperty("cnh_number", d.cnh)
        addProperty("vehicle_type", d.vehicleType); addProperty("vehicle_plate", d.vehiclePlate)
    }

    private fun orderReply(o: Order) = JsonObject().apply { add("order", o.json.deepCopy()) }
    private fun list(os: List<Order>) = JsonArray().apply { os.forEach { add(it.json.deepCopy()) } }
    private fun msg(m: String) = JsonObject().apply { addProperty("message", m) }
    private fun notFoundRoute() = Reply(404, msg("Rota não encontrada."))
    private fun orderNotFound() = Reply(404, msg("Pedido não encontrado."))

    private fun validation(errors: Map<String, String>) = Reply(422, JsonObject().apply {
        addProperty("message", errors.values.first())
        add("errors", JsonObject().apply {
            errors.forEach { (k, v) -> add(k, JsonArray().apply { add(v) }) }
        })
    })

    private fun money(v: Double) = Math.round(v * 100) / 100.0
    private fun parseTime(s: String?) = s?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    private fun plain(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
        e.isJsonArray -> e.asJsonArray.map { plain(it) }
        else -> {
            val p = e.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> p.asDouble.let { v -> if (v % 1.0 == 0.0 && !p.asString.contains('.')) p.asLong else v }
                else -> p.asString
            }
        }
    }

    private companion object {
        fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
        fun JsonObject.num(k: String): Double? =
            get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
        fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
            if (it.isBoolean) it.asBoolean else it.asString.trim() in setOf("1", "true")
        } ?: false
        fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
        fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

        /** Splits a multipart/form-data body on its boundary; parts keyed by their form name. */
        fun parseMultipart(contentType: String, body: ByteArray): Map<String, Part> {
            val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1) ?: return emptyMap()
            val open = "--$boundary".toByteArray()
            val next = "\r\n--$boundary".toByteArray()
            val crlf2 = "\r\n\r\n".toByteArray()
            val parts = linkedMapOf<String, Part>()
            var pos = indexOf(body, open, 0)
            while (pos >= 0) {
                var start = pos + open.size
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                if (start + 1 < body.size && body[start] == '\r'.code.toByte() && body[start + 1] == '\n'.code.toByte()) start += 2
                val end = indexOf(body, next, start)
                if (end < 0) break
                val headerEnd = indexOf(body, crlf2, start)
                if (headerEnd in start until end + 2) {
                    val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                    val content = body.copyOfRange(minOf(headerEnd + 4, end), end)
                    val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    val filename = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    if (name != null) parts[name] = Part(name, filename, content)
                }
                pos = end + 2
            }
            return parts
        }

        fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in maxOf(from, 0)..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}
