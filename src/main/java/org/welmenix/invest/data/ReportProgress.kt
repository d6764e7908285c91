package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Progress of a report: document and task status plus the partial text so far. */
@Serializable
data class ReportProgress(
    val docStatus: String? = null,
    val taskStatus: String? = null,
    val partial: String = "",
)
