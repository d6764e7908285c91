/*
 * Holds one citation as a kotlinx-serializable value; every property has a default, so input
 * missing any field still decodes.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Nullable flags default to null, so an absent value stays distinct from false.
 */
@Serializable
data class Citation(
    val id: Int = 0,
    val kind: String = "cited",
    val anchor: String = "",
    val anchored: Boolean = false,
    val inline: Boolean = false,
    val table: Boolean = false,
    val source: CitationSource? = null,
    val verified: Boolean? = null,
    val urlVerified: Boolean? = null,
    val formula: String? = null,
    val from: List<Int>? = null,
    val assumption: String? = null,
)
