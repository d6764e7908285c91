/*
 * Serializable wrapper holding one optional ReportCitations, null when the field is absent.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class CitationsResponse(
    val citations: ReportCitations? = null,
)
