/*
 * Serializable wrapper for ScreenTask entries, decoding a missing tasks field as empty.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenListResponse(
    val tasks: List<ScreenTask> = emptyList()
)
