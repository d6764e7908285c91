/*
 * Serializable price payload; an absent quote decodes as null and an absent history as an empty
 * list.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class PricesResponse(
    val quote: PriceQuote? = null,
    val history: List<PriceCandle> = emptyList()
)
