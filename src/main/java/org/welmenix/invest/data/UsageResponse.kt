/*
 * Pairs an optional usage summary with recent events; absent keys default to null and an empty
 * list.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageResponse(
    val usage: UsageSummary? = null,
    val recent: List<UsageEvent> = emptyList(),
)
