/*
 * Serializable reply carrying a task id, with version decoding as zero when absent.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviseResponse(
    val taskId: String,
    val version: Int = 0
)
