/*
 * Serializable citation entry whose tool, desc and url each default to null when missing.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class CitationSource(
    val tool: String? = null,
    val desc: String? = null,
    val url:  String? = null,
)
