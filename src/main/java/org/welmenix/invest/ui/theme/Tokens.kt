package org.welmenix.invest.ui.theme

// Lower-case names the screens import, onto the tokens in Color.kt and Type.kt. They live in their
// own file because `bg` and `Bg` in one file would both compile to the getter getBg().
val bg = Bg
val bgElev = BgElev
val ink = Ink
val ink2 = Ink2
val ink3 = Ink3
val line = Line
val line2 = Line2
val accent = Accent
val accentSoft = AccentSoft
val danger = Danger
val up = Up
val surface = Surface
val borderC = BorderC
val Paper = Bg
val Red = Down
val newsreader = Newsreader
val jetBrainsMono = JetBrainsMono
