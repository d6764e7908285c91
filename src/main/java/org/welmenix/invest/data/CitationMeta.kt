/*
 * Carries optional integer citation counts as a kotlinx.serialization data class.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input lacking any key still decodes, leaving that count null.
 */
@Serializable
data class CitationMeta(
    val v: Int? = null,
    val total: Int? = null,
    val anchored: Int? = null,
    val cited: Int? = null,
    val citedVerified: Int? = null,
    val inline: Int? = null,
    val table: Int? = null,
    val numericTokens: Int? = null,
    val coveredTokens: Int? = null,
)
