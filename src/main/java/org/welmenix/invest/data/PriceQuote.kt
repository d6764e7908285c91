/*
 * Serializable quote with price, change and changePct, each decoding as zero when its key is
 * missing.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class PriceQuote(val price: Double = 0.0, val change: Double = 0.0, val changePct: Double = 0.0)
