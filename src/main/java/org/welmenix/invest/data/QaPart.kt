/*
 * Serializable message fragment whose type defaults to "text" and whose text defaults to empty.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class QaPart(
    val type: String = "text",
    val text: String = ""
)
