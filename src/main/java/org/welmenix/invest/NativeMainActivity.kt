/*
 * Hosts the Compose UI: the base context is wrapped through AppPrefs so the saved language
 * applies, then AppNav renders inside AyaTheme on a full-screen surface, with text scaled by the
 * user's font-scale preference.
 */
package org.welmenix.invest

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.welmenix.invest.data.AppPrefs
import org.welmenix.invest.ui.AppNav
import org.welmenix.invest.ui.theme.AyaTheme
import org.welmenix.invest.ui.theme.bg

class NativeMainActivity : ComponentActivity() {
    // The saved language (AppPrefs) applies to this activity's resources and configuration.
    override fun attachBaseContext(newBase: Context) {
        // This runs once per activity instance, so a language saved later shows only after the
        // activity is recreated.
        super.attachBaseContext(AppPrefs.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provided Density keeps the system density and multiplies only fontScale; for
        // example, system 1.15 times preference 1.2 gives 1.38, so sp text grows while dp sizes
        // stay fixed.
        setContent {
            // Apply the user's font scale on top of the system font scale.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    LocalDensity.current.density,
                    LocalDensity.current.fontScale * AppPrefs.fontScale.floatValue),
            ) {
            AyaTheme {
                // systemBarsPadding keeps content clear of the status and navigation bars, while
                // the bg colour fills the surface.
                Surface(
                    modifier = Modifier.fillMaxSize().systemBarsPadding(),
                    color = bg,
                ) {
                    AppNav()
                }
            }
            }
        }
    }
}
