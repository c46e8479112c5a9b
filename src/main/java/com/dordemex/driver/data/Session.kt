/*
 * Keeps the driver's session and app preferences in two SharedPreferences files. The token, name,
 * email, tenant and online flag go to an encrypted store whose master key lives in the Android
 * Keystore; if building that store throws, a plain private file is used instead. Settings, the API
 * address, the FCM token, app config and the geocode cache go to the plain "driver_settings" file.
 * Every property reads its file on each get and writes with apply(), so a new value is seen in
 * memory at once while the disk write happens later.
 */
package com.dordemex.driver.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson

/**
 * Sessão do entregador.
 * - SHARED-PREFS CRIPTOGRAFADO: token + dados pessoais + estado online (sensíveis → Keystore/AES256-GCM).
 * - SHARED-PREFS EM CLARO: preferências de configuração e cache não-sensível.
 */
class Session(context: Context) {

    // 1) Dados sensíveis: criptografados com chave no Android Keystore (AES-256-GCM).
    private val prefs: SharedPreferences = try {
        // Spec for the master key: AES, 256 bits, GCM with no padding, usable for both encrypt and
        // decrypt.
        val spec = KeyGenParameterSpec.Builder(
            "_uai_driver_master_key_",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build()
        // getOrCreate reuses the key if the alias already exists in the Keystore, so the same key
        // decrypts data written on earlier launches.
        val masterKeyAlias = MasterKeys.getOrCreate(spec)
        // AES256_SIV encrypts key names deterministically, so the same plain name always maps to
        // the same stored entry; values are encrypted with GCM.
        EncryptedSharedPreferences.create(
            "driver_session_secure", masterKeyAlias, context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (t: Throwable) {
        // Fallback para SharedPreferences comuns quando o Keystore falha — a sessão precisa funcionar.
        context.getSharedPreferences("driver_session", Context.MODE_PRIVATE)
    }

    // 2) Configurações + cache: SharedPreferences normais (não são sensíveis).
    private val settings: SharedPreferences =
        context.getSharedPreferences("driver_settings", Context.MODE_PRIVATE)

    /**
     * Null when no token has been saved; assigning null through putString removes the entry.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    var driverName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(value) { prefs.edit().putString(KEY_NAME, value).apply() }

    var driverEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) { prefs.edit().putString(KEY_EMAIL, value).apply() }

    var tenantName: String?
        get() = prefs.getString(KEY_TENANT, null)
        set(value) { prefs.edit().putString(KEY_TENANT, value).apply() }

    /** base_url da API (caminho /sistema/api/); a chave api_base_url em driver_settings a substitui. */
    var baseUrl: String
        get() = settings.getString(KEY_API_URL, null) ?: "https://192.168.2.87/sistema/api/"
        set(value) { settings.edit().putString(KEY_API_URL, value).apply() }

    /**
     * Defaults to false when nothing is stored, including after clear().
     */
    var isOnline: Boolean
        get() = prefs.getBoolean(KEY_ONLINE, false)
        set(value) { prefs.edit().putBoolean(KEY_ONLINE, value).apply() }

    /**
     * Removes only the five session keys from the session store; everything in driver_settings,
     * such as pendingOnline, fcmToken and the API address, survives this call.
     */
    fun clear() = prefs.edit()
        .remove(KEY_TOKEN).remove(KEY_NAME).remove(KEY_EMAIL).remove(KEY_TENANT).remove(KEY_ONLINE).apply()

    // ----- Preferências -----

    var soundAlerts: Boolean
        get() = settings.getBoolean(KEY_SOUND, true)
        set(value) { settings.edit().putBoolean(KEY_SOUND, value).apply() }

    var keepScreenOn: Boolean
        get() = settings.getBoolean(KEY_SCREEN, true)
        set(value) { settings.edit().putBoolean(KEY_SCREEN, value).apply() }

    var gpsTracking: Boolean
        get() = settings.getBoolean(KEY_GPS, true)
        set(value) { settings.edit().putBoolean(KEY_GPS, value).apply() }

    /**
     * The elvis only satisfies the nullable return type, since the default "auto" is used when the
     * key is absent.
     */
    var themeMode: String
        get() = settings.getString(KEY_THEME, "auto") ?: "auto"
        set(value) { settings.edit().putString(KEY_THEME, value).apply() }

    // ----- Preferência de rede -----

    /** Modo rede ativado pelo motorista. */
    var networkMode: Boolean
        get() = settings.getBoolean(KEY_NETWORK, true)
        set(value) { settings.edit().putBoolean(KEY_NETWORK, value).apply() }

    /** Online solicitado e persistido. null = sem intenção pendente. */
    var pendingOnline: Boolean?
        get() = if (settings.contains(KEY_PENDING_ONLINE)) settings.getBoolean(KEY_PENDING_ONLINE, false) else null
        set(value) {
            // Removing the key instead of storing false keeps null distinct from false, because
            // the getter checks contains() first.
            if (value == null) settings.edit().remove(KEY_PENDING_ONLINE).apply()
            else settings.edit().putBoolean(KEY_PENDING_ONLINE, value).apply()
        }

    // ----- Meta diária -----

    /** Meta de ganho do dia (0 = não definida). */
    var dailyGoal: Double
        get() = settings.getFloat(KEY_GOAL, 0f).toDouble()
        set(value) { settings.edit().putFloat(KEY_GOAL, value.toFloat()).apply() }

    /** Token FCM cacheado. */
    var fcmToken: String?
        get() = settings.getString(KEY_FCM, null)
        set(value) { settings.edit().putString(KEY_FCM, value).apply() }

    // ----- Preferências (vibração/haptics/permissões/config do app) -----

    /** Vibração no alerta de nova corrida. */
    var vibrateAlerts: Boolean
        get() = settings.getBoolean(KEY_VIBRATE, true)
        set(value) { settings.edit().putBoolean(KEY_VIBRATE, value).apply() }

    /** Feedback tátil (haptics). */
    var haptics: Boolean
        get() = settings.getBoolean(KEY_HAPTICS, true)
        set(value) { settings.edit().putBoolean(KEY_HAPTICS, value).apply() }

    /** Onboarding de permissões já mostrado? */
    var permsOnboarded: Boolean
        get() = settings.getBoolean(KEY_PERMS, false)
        set(value) { settings.edit().putBoolean(KEY_PERMS, value).apply() }

    /** Config do app, guardada como JSON; null se ausente ou inválida. */
    var appConfig: AppConfig?
        get() {
            // A missing key returns null before any parsing happens.
            val raw = settings.getString(KEY_APPCFG, null) ?: return null
            // Malformed JSON makes Gson throw, and runCatching turns that into null instead of a
            // crash.
            return runCatching { Gson().fromJson(raw, AppConfig::class.java) }.getOrNull()
        }
        set(value) {
            // Assigning null writes a null string, which removes the key, so the getter then
            // returns null.
            settings.edit().putString(KEY_APPCFG, value?.let { Gson().toJson(it) }).apply()
        }

    // ----- Cache de geocode (SharedPreferences normais, NÃO a sessão) -----
    //
    // Implementado como StringSet ("chave|valor") porque SharedPreferences não tem Map nativo.

    var geoCache: Map<String, String>
        get() {
            // The empty default means a cache that was never written gives an empty map.
            val raw = settings.getStringSet(KEY_GEOCACHE, emptySet()) ?: return LinkedHashMap()
            val out = LinkedHashMap<String, String>()
            for (entry in raw) {
                // Only the first '|' separates key from value: "a|b|c" reads back as key "a" with
                // value "b|c", so a key that contains '|' does not survive a round trip.
                val idx = entry.indexOf('|')
                // An entry without a separator becomes a key with an empty value.
                if (idx < 0) { out[entry] = ""; continue }
                out[entry.substring(0, idx)] = entry.substring(idx + 1)
            }
            return out
        }
        set(value) {
            // Replaces the whole stored set with the given map, and the order is not kept because
            // a StringSet has none.
            settings.edit()
                .putStringSet(KEY_GEOCACHE, value.entries.map { "${it.key}|${it.value}" }.toSet())
                .apply()
        }

    /**
     * These strings name the stored entries; renaming one leaves older data under the old name
     * where nothing reads it.
     */
    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_NAME = "driver_name"
        private const val KEY_EMAIL = "driver_email"
        private const val KEY_TENANT = "tenant_name"
        private const val KEY_ONLINE = "is_online"
        private const val KEY_SOUND = "pref_sound_alerts"
        private const val KEY_SCREEN = "pref_keep_screen"
        private const val KEY_GPS = "pref_gps_tracking"
        private const val KEY_THEME = "pref_theme_mode"
        private const val KEY_NETWORK = "pref_network_mode"
        private const val KEY_PENDING_ONLINE = "pref_pending_online"
        private const val KEY_GOAL = "pref_daily_goal"
        private const val KEY_FCM = "pref_fcm_token"
        private const val KEY_VIBRATE = "pref_vibrate_alerts"
        private const val KEY_HAPTICS = "pref_haptics"
        private const val KEY_PERMS = "pref_perms_onboarded"
        private const val KEY_APPCFG = "pref_app_config"
        private const val KEY_GEOCACHE = "pref_geo_cache"
        private const val KEY_API_URL = "api_base_url"
    }
}
