package org.welmenix.invest.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The user's tokens live in EncryptedSharedPreferences (AES-256, key in the Android Keystore).
 *
 * The onboarding flag lives in the plain prefs; it is no secret.
 */
class TokenStore(context: Context) {
    private val app = context.applicationContext
    private val plain = app.getSharedPreferences("aya_auth", Context.MODE_PRIVATE)
    /**
     * Any failure building the key or file falls back to plain prefs, which also disables
     * migration.
     */
    private val secure: SharedPreferences = try {
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            app,
            "aya_auth_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Throwable) {
        // The encrypted store is unavailable: fall back to the plain prefs.
        plain
    }

    /**
     * Declared after secure so it is initialized before migration reads it.
     */
    init {
        migrateLegacyTokens()
    }

    /** Moves tokens from the old plain prefs into the encrypted ones (once). */
    private fun migrateLegacyTokens() {
        // Stops when the fallback made both stores one file, or secure already holds an access
        // token; this keeps the move one-time.
        if (secure === plain || !secure.getString(KEY_ACCESS, null).isNullOrBlank()) return
        val legacyAccess = plain.getString(KEY_ACCESS, null)
        val legacyRefresh = plain.getString(KEY_REFRESH, null)
        if (!legacyAccess.isNullOrBlank() && !legacyRefresh.isNullOrBlank()) {
            secure.edit().putString(KEY_ACCESS, legacyAccess).putString(KEY_REFRESH, legacyRefresh).apply()
        }
        // Legacy keys are removed even when only one was present, so no partial pair stays behind.
        plain.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    fun access(): String? = secure.getString(KEY_ACCESS, null)
    fun refresh(): String? = secure.getString(KEY_REFRESH, null)
    /**
     * Both tokens must be non-blank.
     */
    fun hasSession(): Boolean = !access().isNullOrBlank() && !refresh().isNullOrBlank()

    fun save(token: TokenResponse) {
        secure.edit()
            .putString(KEY_ACCESS, token.accessToken)
            .putString(KEY_REFRESH, token.refreshToken)
            .apply()
    }

    /**
     * The onboarding flag survives.
     */
    fun clear() {
        secure.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /** Onboarding is done: it is not shown at the next launch. */
    var onboardingSeen: Boolean
        get() = plain.getBoolean(KEY_ONBOARDED, false)
        set(value) { plain.edit().putBoolean(KEY_ONBOARDED, value).apply() }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_ONBOARDED = "onboarding_seen"
    }
}
