/*
 * Carries a list of report versions and an optional current task id.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty list and null via defaults.
 */
@Serializable
data class VersionsResponse(
    val versions: List<ReportVersion> = emptyList(),
    val currentTaskId: String? = null
)
