package org.welmenix.invest.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import java.util.Locale

/**
 * App-wide preferences (language and text scale) stored in SharedPreferences.
 * The selected language is applied to a Context by [wrapContext].
 */
object AppPrefs {
    private const val KEY_LANG = "lang"        // "system", "en", anything else means Chinese
    private const val KEY_FONT = "font_scale"  // Float
    private lateinit var prefs: SharedPreferences

    /** Observable text-scale (persisted). */
    val fontScale: MutableFloatState = mutableFloatStateOf(1.0f)

    /**
     * Must run before getLang or setLang; it reloads the saved scale into fontScale.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        fontScale.floatValue = prefs.getFloat(KEY_FONT, 1.0f)
    }

    fun getLang(): String = prefs.getString(KEY_LANG, "system") ?: "system"
    fun setLang(v: String) { prefs.edit().putString(KEY_LANG, v).apply() }

    /**
     * Observers see the new scale at once; apply() persists it asynchronously.
     */
    fun setFontScale(f: Float) { fontScale.floatValue = f; prefs.edit().putFloat(KEY_FONT, f).apply() }

    /** Returns a context for the chosen language, or [base] itself for "system". */
    fun wrapContext(base: Context): Context {
        // Initializes lazily so this works even when init was not called first; reading the
        // lateinit prefs would otherwise throw.
        if (!::prefs.isInitialized) init(base)
        val lang = getLang()
        if (lang == "system") return base
        val locale = when (lang) { "en" -> Locale.ENGLISH; else -> Locale.SIMPLIFIED_CHINESE }
        // Copies the base configuration so setting the locale leaves the base context's resources
        // unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
