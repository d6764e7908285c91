package org.welmenix.invest.ui.theme

import androidx.compose.ui.graphics.Color

// Design tokens
val Bg = Color(0xFFFAF7F0)        // cream paper background
val BgElev = Color(0xFFFFFFFF)    // card surface
val BgSunk = Color(0xFFF3EFE6)    // input / segmented bg
val Ink = Color(0xFF1A1815)       // primary text
val Ink2 = Color(0xFF4A4641)      // secondary text
val Ink3 = Color(0xFF807B73)      // tertiary text / labels
val Line = Color(0xFFE8E2D4)      // hairline border
val Line2 = Color(0xFFD8D1C0)     // stronger border

val Accent = Color(0xFFB8864A)
val AccentSoft = Color(0xFFF0E3CB)
val Up = Color(0xFF2F7A4F)
val Down = Color(0xFFC25450)

// Logo gradient stops
val LogoG1 = Color(0xFFD4943A)
val LogoG2 = Color(0xFFC47868)
val LogoG3 = Color(0xFFA67A92)

// Aliases onto the palette above
val Surface = BgElev
val BorderC = Line
val Danger = Down
