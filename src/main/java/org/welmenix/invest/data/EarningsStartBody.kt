/*
 * Serializable body pairing a symbol with a conversation; compareBasis defaults to qoq_yoy, and
 * period and instructions default to null.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class EarningsStartBody(
    val symbol: String,
    val conversationId: String,
    val compareBasis: String = "qoq_yoy",
    val period: String? = null,
    val instructions: String? = null,
)
