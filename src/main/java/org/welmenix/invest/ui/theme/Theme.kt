/*
 * Builds a single light Material 3 color scheme from the palette tokens and wraps content in
 * MaterialTheme with that scheme and AyaTypography.
 */
package org.welmenix.invest.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val AyaColors = lightColorScheme(
    primary = Accent,
    onPrimary = Bg,
    secondary = Ink,
    onSecondary = Bg,
    background = Bg,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    surfaceVariant = Surface,
    onSurfaceVariant = Ink2,
    outline = BorderC,
    error = Danger,
    onError = Bg,
)

/**
 * darkTheme is never read, so the same light scheme applies whatever the system mode.
 */
@Composable
fun AyaTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = AyaColors,
        typography = AyaTypography,
        content = content
    )
}
