/*
 * Decodes one usage record; snake_case keys map to camelCase fields, and absent keys default to
 * null or zero.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsageEvent(
    @SerialName("created_at") val createdAt: String? = null,
    val kind: String? = null,
    val model: String? = null,
    @SerialName("total_tokens") val totalTokens: Long = 0L,
)
