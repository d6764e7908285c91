/*
 * Holds one month's token and call totals plus per-day entries, all defaulting to zero or empty.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class UsageSummary(
    val monthInputTokens: Long = 0,
    val monthOutputTokens: Long = 0,
    val monthTotalTokens: Long = 0,
    val monthCalls: Long = 0,
    val daily: List<DailyUsage> = emptyList(),
)
