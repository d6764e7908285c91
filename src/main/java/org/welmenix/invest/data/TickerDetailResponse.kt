/*
 * Serializable payload pairing a Ticker with a conversation id; decoding needs both fields.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class TickerDetailResponse(
    val ticker: Ticker,
    val conversationId: String,
)
