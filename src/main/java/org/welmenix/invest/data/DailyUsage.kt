package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** One day of token usage in [UsageSummary.daily]. */
@Serializable
data class DailyUsage(
    val date: String = "",
    val totalTokens: Long = 0,
)
