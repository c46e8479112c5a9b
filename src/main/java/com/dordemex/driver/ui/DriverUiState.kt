package com.dordemex.driver.ui

import com.dordemex.driver.data.ApplicationInfo
import com.dordemex.driver.data.DriverInfo
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.DriverStats
import com.dordemex.driver.data.DriverStore
import com.dordemex.driver.data.StoreInfo

/** Estado único exposto à UI. */
data class DriverUiState(
    val loggedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val driverEmail: String? = null,
    val tenantName: String? = null,
    val store: StoreInfo? = null,
    val stats: DriverStats = DriverStats(),
    val available: List<DriverOrder> = emptyList(),
    val returned: List<DriverOrder> = emptyList(),
    val mine: List<DriverOrder> = emptyList(),
    val history: List<DriverOrder> = emptyList(),
    val detail: DriverOrder? = null,
    val detailId: Long? = null,
    val offerQueue: List<DriverOrder> = emptyList(),
    val actionBusy: Boolean = false,
    val actionMessage: String? = null,
    val refreshing: Boolean = false,
    val deliveringNow: Boolean = false,
    // toggles do app
    val isOnline: Boolean = false,
    val isOffline: Boolean = false,               // offline mode
    val permsOnboarded: Boolean = false,          // onboarding de permissões feito
    val notifUnread: Int = 0,
    val lastSyncAt: Long = 0L,
    // modo de atribuição
    val assignMode: String = "open",
    // equipe
    val team: List<DriverInfo> = emptyList(),
    // lojas
    val stores: List<DriverStore> = emptyList(),
    // preferências (settings)
    val soundAlerts: Boolean = true,
    val vibrateAlerts: Boolean = true,
    val haptics: Boolean = true,
    val keepScreenOn: Boolean = true,
    val gpsTracking: Boolean = true,
    val themeMode: String = "auto",
    val networkMode: Boolean = true,
    // order ids com ação pendente de sincronização
    val pendingSync: Set<Long> = emptySet(),
    val distances: Map<Long, String> = emptyMap(),
    // rota otimizada
    val optimizedRoute: List<String>? = null,
    // onboarding de aprovação
    val pendingApproval: Boolean = false,
    val applicationStatus: String? = null,
    val applicationNote: String? = null,
    val resubmit: Boolean = false,                // reenviar cadastro
    val appData: ApplicationInfo? = null,
    // perfil
    val vehicleType: String? = null,
    val vehiclePlate: String? = null,
    val ratingAvg: Double? = null,
    val ratingCount: Int = 0,
    // gamificação
    val dailyGoal: Double = 0.0,
    // cadastro
    val registering: Boolean = false,
    val regError: String? = null,
    val justRegistered: Boolean = false,
    val showRegister: Boolean = false,
)
