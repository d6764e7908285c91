/*
 * Serializable message built from ordered text parts.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class QaMessage(
    val id: String,
    val role: String,
    val parts: List<QaPart> = emptyList()
) {
    /**
     * Joins the part texts with no separator; no parts yields an empty result.
     */
    fun content(): String = parts.joinToString(separator = "") { it.text }
}
