/*
 * Serializable payload holding one required taskId string, decoded with kotlinx.serialization.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenStartResponse(
    val taskId: String
)
