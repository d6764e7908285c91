package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** 报告版本元数据。 */
@Serializable
data class ReportVersion(
    val taskId: String,
    val version: Int,
    val title: String? = null,
    val completedAt: String? = null,
    val bytes: Long = 0,
    val isCurrent: Boolean = false,
)
