/*
 * Defines three font families, each built from one variable font file at several weights, and maps
 * two of them onto Material 3 type slots. Newsreader serves the headlines and titleLarge, and
 * InterTight serves titleMedium, body and labels, while JetBrainsMono is not used in this
 * typography. The file-level opt-in is needed because FontVariation settings are experimental text
 * API.
 */
@file:OptIn(ExperimentalTextApi::class)

package org.welmenix.invest.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.welmenix.invest.R

/**
 * Sets both the declared FontWeight, which is used to match a requested weight, and the wght
 * variation axis, so one variable file draws at that weight; for example, interTight(600) answers
 * FontWeight.SemiBold.
 */
private fun interTight(w: Int) = Font(
    R.font.inter_tight_var,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

private fun newsreader(w: Int) = Font(
    R.font.newsreader_var,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

private fun jbMono(w: Int) = Font(
    R.font.jetbrains_mono_var,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * Weights 400 to 700 cover the Normal, Medium and SemiBold styles used below.
 */
val InterTight = FontFamily(
    interTight(400), interTight(500), interTight(600), interTight(700),
)

val Newsreader = FontFamily(
    newsreader(400), newsreader(500), newsreader(600),
)

val JetBrainsMono = FontFamily(
    jbMono(400), jbMono(500),
)

/**
 * Slots not set here keep their Material 3 defaults. The negative letter spacing is about 1 to 1.5
 * percent of the font size; for example, -0.4sp on 40sp is 1 percent.
 */
val AyaTypography = Typography(
    // Editorial display / serif headline
    headlineLarge = TextStyle(
        fontFamily = Newsreader, fontWeight = FontWeight.Medium,
        fontSize = 40.sp, letterSpacing = (-0.4).sp, lineHeight = 46.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = Newsreader, fontWeight = FontWeight.Medium,
        fontSize = 22.sp, letterSpacing = (-0.33).sp, lineHeight = 26.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = Newsreader, fontWeight = FontWeight.Medium,
        fontSize = 21.sp, letterSpacing = (-0.32).sp, lineHeight = 26.sp,
    ),
    // Sans labels / buttons
    titleMedium = TextStyle(
        fontFamily = InterTight, fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp, letterSpacing = (-0.15).sp, lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = InterTight, fontWeight = FontWeight.Normal,
        fontSize = 14.sp, lineHeight = 21.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = InterTight, fontWeight = FontWeight.Normal,
        fontSize = 13.sp, lineHeight = 19.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = InterTight, fontWeight = FontWeight.Medium,
        fontSize = 13.sp, lineHeight = 17.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = InterTight, fontWeight = FontWeight.Normal,
        fontSize = 11.sp, lineHeight = 15.sp,
    ),
)
