package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Citations of a report, with optional metadata. */
@Serializable
data class ReportCitations(
    val items: List<Citation> = emptyList(),
    val meta: CitationMeta? = null,
)
