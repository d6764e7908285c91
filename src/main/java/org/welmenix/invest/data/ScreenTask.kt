/*
 * Holds one screening task decoded from JSON, keeping its status, text output, result items and
 * timestamps together in one immutable value.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input without it fails to decode, while any other missing key
 * becomes null.
 */
@Serializable
data class ScreenTask(
    val id: String,
    val topic: String? = null,
    @SerialName("plan_title") val planTitle: String? = null,
    val status: String? = null,
    val error: String? = null,
    @SerialName("partial_text") val partialText: String? = null,
    @SerialName("report_md") val reportMd: String? = null,
    @SerialName("screen_results") val screenResults: List<ScreenResultItem>? = null,
    @SerialName("result_count") val resultCount: Int? = null,
    val instructions: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
)
