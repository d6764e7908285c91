/*
 * Serializable list of Ticker values; a missing tickers field decodes as an empty list.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class TickersResponse(
    val tickers: List<Ticker> = emptyList(),
)
