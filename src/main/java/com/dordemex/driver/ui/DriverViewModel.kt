/*
 * Central view model of the driver app: one DriverUiState in a StateFlow for the UI, plus a
 * buffered channel for one-off events such as RequireUpdate. Login stores the token in Session and
 * starts a 20 s polling loop. Each refreshOrders fetches the sync endpoint, caches it, merges it
 * into state through withSync, starts or stops the tracking and alert services, and flushes the
 * offline delivery queue when it is not empty. On network failure it falls back to the cached
 * snapshot, and deliveries that cannot be sent go to PendingDeliveries and show as delivered until
 * sent.
 */
package com.dordemex.driver.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dordemex.driver.data.DeviceRequest
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.DriverCache
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.DriverStats
import com.dordemex.driver.data.LocationTracker
import com.dordemex.driver.data.LoginRequest
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.OrderResponse
import com.dordemex.driver.data.PendingDeliveries
import com.dordemex.driver.data.RejectRequest
import com.dordemex.driver.data.Session
import com.dordemex.driver.data.SyncResponse
import com.dordemex.driver.service.DeliveryAlertService
import com.dordemex.driver.service.TrackingService
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Estado do app do entregador: sessão, sync com a loja, ofertas, entregas
 * (com fila offline) e cadastro. As ações públicas rodam as extensões
 * (OrderAction, FlushPending, RefreshAllWork, DriverViewModel*) no viewModelScope.
 */
class DriverViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Resolved through getApplication on every access; it backs services, files and the
     * notification store.
     */
    private val ctx: Context get() = getApplication()
    val session = Session(app)
    /**
     * Built once, from the base URL the session holds when the view model is created.
     */
    internal val api: DriverApi = DriverApi.create(session.baseUrl)
    internal val pendingDeliveries = PendingDeliveries(app)
    private val cache = DriverCache(app)

    /**
     * Internal so the extension functions in this module can write state; the UI only sees the
     * read-only ui view.
     */
    internal val _ui = MutableStateFlow(initialState())
    val ui: StateFlow<DriverUiState> = _ui.asStateFlow()

    /**
     * BUFFERED lets trySend queue events while nobody collects. receiveAsFlow hands each event to
     * a single collector, so two collectors would split the events between them.
     */
    private val _events = Channel<AppEvent>(Channel.BUFFERED)
    val events: Flow<AppEvent> = _events.receiveAsFlow()

    /** Pedidos já aceitos ou recusados: não voltam à fila de ofertas. */
    internal val actedIds = mutableSetOf<Long>()
    /** Um flushPending em andamento. */
    internal var flushing = false
    /** Motivo de a fila offline não ter andado (assinatura local perdida). */
    internal var offlineQueueError: String? = null
    private var pollJob: Job? = null
    /**
     * Read lazily, once, from the installed package, and compared with the server's minVersion in
     * refreshOrders.
     */
    private val versionCode by lazy {
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
    }

    /**
     * The cached snapshot is applied first, so a logged-in launch shows data before the network
     * answers; refreshAll and polling follow.
     */
    init {
        if (_ui.value.loggedIn) {
            cache.load()?.let { _ui.value = _ui.value.withSync(it).copy(lastSyncAt = cache.savedAt()) }
            refreshAll()
            startPolling()
        }
    }

    /**
     * Also used by logout to rebuild state from the cleared session. loggedIn is true exactly when
     * the stored token is not blank.
     */
    private fun initialState() = DriverUiState(
        loggedIn = !session.token.isNullOrBlank(),
        driverName = session.driverName,
        driverEmail = session.driverEmail,
        tenantName = session.tenantName,
        isOnline = session.isOnline,
        permsOnboarded = session.permsOnboarded,
        notifUnread = NotificationStore(ctx).unreadCount(),
        soundAlerts = session.soundAlerts,
        vibrateAlerts = session.vibrateAlerts,
        haptics = session.haptics,
        keepScreenOn = session.keepScreenOn,
        gpsTracking = session.gpsTracking,
        themeMode = session.themeMode,
        networkMode = session.networkMode,
        pendingSync = pendingDeliveries.ids(),
        dailyGoal = session.dailyGoal,
    )

    internal fun bearer() = "Bearer ${session.token}"

    // ----- Sessão -----

    fun login(email: String, password: String) {
        // loading is set synchronously, before the coroutine, so progress shows at once.
        _ui.value = _ui.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val res = api.login(LoginRequest(email.trim(), password))
                val body = res.body()
                val token = body?.token
                // A 2xx response without a token counts as failure and falls through to the error
                // branch.
                if (res.isSuccessful && token != null) {
                    session.token = token
                    session.driverEmail = body.user?.email ?: email.trim()
                    session.driverName = body.user?.name
                    _ui.value = _ui.value.copy(
                        loggedIn = true, loading = false,
                        driverName = session.driverName, driverEmail = session.driverEmail,
                    )
                    // refreshOrders finishes inside this coroutine before polling starts, so the
                    // first poll tick comes 20 s after this first sync.
                    refreshOrders(); startPolling(); syncFcmToken()
                } else {
                    // Retrofit gives no body on non-2xx, so body?.message applies only to a 2xx
                    // without token. Otherwise errorMessage reads the "message" field of a JSON
                    // error body, and blank or non-JSON bodies give null. Example: a 500 with an
                    // HTML body shows "Não foi possível entrar (500)".
                    _ui.value = _ui.value.copy(
                        loading = false,
                        error = body?.message ?: errorMessage(res) ?: "Não foi possível entrar (${res.code()})",
                    )
                }
            } catch (_: IOException) {
                // Only IOException is caught here; HTTP errors arrive as responses and are handled
                // above.
                _ui.value = _ui.value.copy(loading = false, error = "Sem conexão com o servidor — confira o Wi-Fi")
            }
        }
    }

    /** Limpa sessão, snapshot e fila offline e para o polling e os serviços. */
    fun logout() {
        // Polling is cancelled before the session is cleared, so no later tick runs against the
        // emptied session. Failures while stopping the services are ignored.
        pollJob?.cancel()
        pollJob = null
        session.clear()
        cache.clear()
        pendingDeliveries.clear()
        actedIds.clear()
        offlineQueueError = null
        runCatching { TrackingService.stop(ctx) }
        runCatching { DeliveryAlertService.stop(ctx) }
        _ui.value = initialState()
    }

    fun showRegister(show: Boolean) {
        // Hiding resets resubmit, and showing keeps it only if it was already set. Example:
        // showRegister(true) with resubmit false opens a fresh registration, not a resubmission.
        _ui.value = _ui.value.copy(showRegister = show, resubmit = show && _ui.value.resubmit, regError = null)
    }

    /** Reabre o cadastro recusado, preenchido com `appData`. */
    fun startResubmit() {
        _ui.value = _ui.value.copy(showRegister = true, resubmit = true, regError = null)
    }

    fun register(
        docUri: Uri?, selfieUri: Uri?, name: String, email: String, phone: String, password: String,
        confirm: String, cpf: String, cnh: String, vehicleType: String, vehiclePlate: String, signatureFile: File?,
    ) {
        _ui.value = _ui.value.copy(registering = true, regError = null)
        viewModelScope.launch {
            registerDriver(docUri, selfieUri, name, email, phone, password, confirm, cpf, cnh, vehicleType, vehiclePlate, signatureFile)
        }
    }

    fun markPermsOnboarded() {
        // Saved to the session before the state changes, so onboarding is not asked again on the
        // next launch.
        session.permsOnboarded = true
        _ui.value = _ui.value.copy(permsOnboarded = true)
    }

    internal fun syncFcmToken() {
        viewModelScope.launch {
            // Registra a cada login (outro entregador pode usar o mesmo aparelho). Sem Firebase
            // inicializado, ou sem rede, fica para o próximo login ou onNewToken.
            runCatching {
                // await suspends on the Firebase task, and any failure there or in the request is
                // swallowed by runCatching.
                val token = FirebaseMessaging.getInstance().token.await()
                // The token is stored only after the server accepts it.
                if (api.device(bearer(), DeviceRequest(token)).isSuccessful) session.fcmToken = token
            }
        }
    }

    // ----- Sync -----

    fun refreshAll(manual: Boolean = false) {
        viewModelScope.launch { refreshAllWork(manual) }
    }

    /**
     * Cancelling first keeps at most one loop. Each tick waits POLL_MS before calling
     * refreshOrders, so the first refresh comes 20 s after start.
     */
    internal fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_MS)
                refreshOrders()
            }
        }
    }

    /** Sync: listas, stats, lojas e aprovação; sem rede mostra o último snapshot. */
    internal suspend fun refreshOrders() {
        // Without a token nothing is fetched, so a tick that runs after the session is cleared
        // does no work.
        if (session.token.isNullOrBlank()) return
        // Only IOException falls back to the cache. With no snapshot the current state is kept and
        // only marked offline.
        val res = try {
            api.sync(bearer())
        } catch (_: IOException) {
            val snap = cache.load()
            _ui.value = (snap?.let { _ui.value.withSync(it) } ?: _ui.value)
                .copy(isOffline = true, lastSyncAt = cache.savedAt(), loading = false)
            return
        }
        // A 401 logs out, which clears the session and cache and cancels the polling job.
        if (res.code() == 401) {
            logout()
            return
        }
        val body = res.body()
        if (!res.isSuccessful || body == null) {
            _ui.value = _ui.value.copy(loading = false, error = errorMessage(res) ?: "Não foi possível atualizar (${res.code()})")
            return
        }
        // Saved before the state update, so the offline path and the next launch see this
        // response, and savedAt reflects this save.
        cache.save(body)
        session.tenantName = body.driver?.tenant
        body.driver?.name?.let { session.driverName = it }
        // A response without driver data counts as offline.
        session.isOnline = body.driver?.isOnline ?: false
        session.appConfig = body.app
        _ui.value = _ui.value.withSync(body).copy(
            isOffline = false, lastSyncAt = cache.savedAt(), loading = false, error = null,
            notifUnread = NotificationStore(ctx).unreadCount(),
        )
        // Example: minVersion 42 with installed versionCode 40 sends RequireUpdate. A missing
        // minVersion counts as 0. The event is sent again on every sync while the condition holds.
        if ((body.app?.minVersion ?: 0) > versionCode) {
            _events.trySend(AppEvent.RequireUpdate)
        }
        // Counts assigned orders not yet delivered. Offline-queued deliveries already read
        // "delivered" through mergeQueuedOrders, so they are not counted.
        val active = _ui.value.mine.count { it.status != "delivered" }
        // Sem permissão de localização o serviço de tipo "location" não pode ir para o primeiro plano.
        val track = active > 0 && session.gpsTracking && LocationTracker.hasPermission(ctx)
        // Service start and stop failures are ignored. The alert service is started on every
        // online sync and never stopped here: its own onStartCommand keeps one loop, and it stops
        // itself once the driver is offline.
        runCatching {
            if (track) TrackingService.start(ctx, active) else TrackingService.stop(ctx)
            if (session.isOnline) DeliveryAlertService.start(ctx)
        }
        // flushing stops overlapping syncs from starting a second flush. When flushPending
        // returns, any reason left in offlineQueueError is shown as the action message.
        if (!flushing && pendingDeliveries.ids().isNotEmpty()) {
            flushing = true
            flushPending(pendingDeliveries.all())
            offlineQueueError?.let { _ui.value = _ui.value.copy(actionMessage = it) }
        }
    }

    private fun DriverUiState.withSync(r: SyncResponse): DriverUiState {
        // Offers the driver already accepted or rejected (actedIds) are dropped even if the server
        // still lists them; the set is cleared only on logout.
        val available = r.available.orEmpty().filterNot { it.id in actedIds }
        val availableIds = available.map { it.id }.toSet()
        // A fila de ofertas mantém a ordem: as que seguem disponíveis, depois as novas.
        val kept = offerQueue.filter { it.id in availableIds }
        val keptIds = kept.map { it.id }.toSet()
        val application = r.application
        val stores = r.stores.orEmpty()
        val driver = r.driver
        // Missing lists become empty, stats default to DriverStats() and assignMode to "open".
        // Names fall back to their previous values, but isOnline drops to false without driver
        // data. pendingApproval example: platform false with every store "pending" gives true even
        // with no application.
        return copy(
            available = available,
            returned = r.returned.orEmpty(),
            mine = mergeQueuedOrders(r.mine.orEmpty()),
            history = r.history.orEmpty(),
            stats = r.stats ?: DriverStats(),
            store = r.store,
            stores = stores,
            assignMode = r.assignMode ?: "open",
            offerQueue = kept + available.filter { it.id !in keptIds },
            driverName = driver?.name ?: driverName,
            driverPhone = driver?.phone,
            driverEmail = driver?.email ?: driverEmail,
            tenantName = driver?.tenant ?: tenantName,
            isOnline = driver?.isOnline ?: false,
            vehicleType = driver?.vehicleType,
            vehiclePlate = driver?.vehiclePlate,
            ratingAvg = driver?.ratingAvg,
            ratingCount = driver?.ratingCount ?: 0,
            // Em análise, recusado, ou sem nenhuma loja que aprovou o vínculo.
            pendingApproval = application?.status == "pending" || application?.status == "rejected" ||
                (!r.platform && stores.none { it.status == "approved" }),
            applicationStatus = application?.status,
            applicationNote = application?.reviewNote,
            appData = application,
            pendingSync = pendingDeliveries.ids(),
        )
    }

    /** Pedidos na fila offline aparecem como entregues. */
    internal fun mergeQueuedOrders(orders: List<DriverOrder>): List<DriverOrder> {
        // Queue ids are read on each call, so an order queued a moment ago is counted. Example:
        // with 12 queued, order 12 in "accepted" becomes "delivered" and the others stay as they
        // are.
        val queued = pendingDeliveries.ids()
        return orders.map { if (it.id in queued) it.copy(status = "delivered") else it }
    }

    /** Sem nada a enviar, zera o erro da fila; pendingSync segue a fila. */
    internal fun flushPendingStatus() {
        if (pendingDeliveries.ids().isEmpty()) offlineQueueError = null
        _ui.value = _ui.value.copy(pendingSync = pendingDeliveries.ids())
    }

    // ----- Pedidos -----

    fun accept(id: Long) = act(id) { api.accept(bearer(), id) }

    /**
     * accept and reject both go through act; the request for the order is passed as a lambda for
     * orderAction to run.
     */
    fun reject(id: Long) = act(id) { api.reject(bearer(), id, RejectRequest()) }

    private fun act(id: Long, call: suspend () -> Response<OrderResponse>) {
        // actionBusy is set synchronously, so it is already true before the request starts.
        _ui.value = _ui.value.copy(actionBusy = true)
        viewModelScope.launch { orderAction(call, id) }
    }

    fun acceptAll() {
        // Ids are taken when the call is made; offers that arrive while the batch runs are not
        // included.
        val ids = _ui.value.available.map { it.id }
        _ui.value = _ui.value.copy(loading = true)
        viewModelScope.launch { batchAction(ids, { api.accept(bearer(), it) }, "aceitos") }
    }

    fun openOrder(id: Long) {
        val s = _ui.value
        // Searched in mine, available, returned, then history, and the first match wins. The local
        // copy shows at once, or null if no list holds the order, and refreshAll then fetches
        // fresh data.
        val local = (s.mine + s.available + s.returned + s.history).firstOrNull { it.id == id }
        _ui.value = s.copy(detailId = id, detail = local)
        refreshAll()
    }

    fun clearDetail() {
        _ui.value = _ui.value.copy(detailId = null, detail = null)
    }

    /** Relê a contagem de avisos não lidos (a caixa marca tudo como lido ao sair). */
    fun refreshUnread() {
        _ui.value = _ui.value.copy(notifUnread = NotificationStore(ctx).unreadCount())
    }

    fun clearActionMessage() {
        _ui.value = _ui.value.copy(actionMessage = null)
    }

    /** FinishStopDecision: entrega os pedidos da parada, com PIN ou assinatura. */
    fun deliverStop(
        deliveries: List<Pair<DriverOrder, String>>,
        signatureFile: File?,
        onResults: (Map<Long, String?>) -> Unit,
    ) {
        viewModelScope.launch { deliverAll(deliveries, signatureFile, onResults) }
    }

    /**
     * Entrega um pedido: null quando entregue ou guardado na fila offline, senão a mensagem do
     * servidor. Cada pedido envia a própria cópia da assinatura, que deliver() apaga após a
     * chamada; sem rede a cópia fica para a fila.
     */
    internal suspend fun deliverOne(order: DriverOrder, code: String, signatureFile: File?): String? {
        // Example: order 12 gets sig_12_<millis>.png in the signature folder, and overwrite true
        // replaces any file of the same name. Every order of a stop gets its own copy of the one
        // signature.
        val copy = signatureFile?.let {
            withContext(Dispatchers.IO) {
                it.copyTo(File(pendingDeliveries.signatureDir(), "sig_${order.id}_${System.currentTimeMillis()}.png"), true)
            }
        }
        var res: Response<OrderResponse>? = null
        var queued = false
        // The trailing lambda is the offline fallback: it queues the delivery with the path of the
        // signature copy and returns true to mean queued. res is captured through also so the
        // outcome can be checked below.
        orderAction({ deliver(copy, order.id, true, code).also { res = it } }, order.id) {
            pendingDeliveries.add(
                PendingDeliveries.Entry(order.id, code, true, System.currentTimeMillis(), copy?.path, order)
            )
            queued = true
            true
        }
        // Example: queued gives null, and a 2xx gives null; otherwise the caller gets whatever
        // actionMessage orderAction left in state.
        return if (queued || res?.isSuccessful == true) null else _ui.value.actionMessage
    }

    /** Falha de rede numa entrega: guarda na fila offline e marca o pedido como pendente de sync. */
    internal fun tryOffline(e: IOException, offlineDelivery: () -> Boolean) {
        Log.w("DRV", "offline delivery", e)
        // The fallback's result picks the message: true means the delivery was saved to the queue,
        // false means nothing was saved.
        val queued = offlineDelivery()
        _ui.value = _ui.value.copy(
            actionBusy = false,
            isOffline = true,
            mine = mergeQueuedOrders(_ui.value.mine),
            pendingSync = pendingDeliveries.ids(),
            actionMessage = if (queued) "Sem conexão — entrega salva, envia quando a internet voltar"
            else "Sem conexão com o servidor — confira o Wi-Fi",
        )
        // The cached list is updated only when queued, so a later offline launch still shows the
        // order as delivered.
        if (queued) cache.updateMine(_ui.value.mine)
    }

    fun uploadProof(orderId: Long, uri: Uri) {
        _ui.value = _ui.value.copy(actionBusy = true)
        viewModelScope.launch {
            // Compression runs on the IO dispatcher. A null file skips the request and only sets
            // the message.
            val file = withContext(Dispatchers.IO) { compressProofFile(uri) }
            val msg = if (file == null) "Não consegui ler a foto — tenta de novo." else try {
                val part = MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
                val res = api.uploadProof(bearer(), orderId, part)
                if (res.isSuccessful) {
                    // The open detail is updated only if it still shows this order.
                    _ui.value.detail?.takeIf { it.id == orderId }?.let {
                        _ui.value = _ui.value.copy(detail = it.copy(proofUrl = res.body()?.proofUrl))
                    }
                    "Comprovante enviado!"
                } else errorMessage(res) ?: "Não foi possível enviar a foto (${res.code()})"
            } catch (_: IOException) {
                "Sem conexão com o servidor — confira o Wi-Fi"
            }
            // Every path ends here, clearing actionBusy and setting the message in one update.
            _ui.value = _ui.value.copy(actionBusy = false, actionMessage = msg)
        }
    }

    /** A imagem escolhida, reduzida e salva como JPEG no cache; null quando não dá para ler. */
    internal fun compressToCache(uri: Uri): File? = runCatching {
        // runCatching is inline, so this return null leaves compressToCache itself. A null stream
        // or undecodable data gives null, and so does any exception below.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Example: 4000×3000 gives scale 0.4 and 1600×1200, while 1200×800 gives scale 1 and is
        // not resized. coerceAtLeast(1) keeps a very thin image from scaling to zero.
        val scale = minOf(1f, MAX_IMAGE_PX.toFloat() / maxOf(bmp.width, bmp.height))
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
        } else bmp
        // The nanoTime name keeps repeated calls from overwriting each other's files in the cache
        // folder.
        val file = File(ctx.cacheDir, "img_${System.nanoTime()}.jpg")
        FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        file
    }.getOrNull()

    /** O `message` do corpo de erro JSON, quando houver. */
    internal fun errorMessage(res: Response<*>): String? =
        runCatching { res.errorBody()?.string()?.let { JSONObject(it).optString("message") } }
            .getOrNull()?.takeIf { it.isNotBlank() }

    private companion object {
        /**
         * The same 20 s interval DeliveryAlertService uses for its poll.
         */
        const val POLL_MS = 20_000L
        const val MAX_IMAGE_PX = 1600
    }
}
