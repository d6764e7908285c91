/*
 * Serializable date and close pair; either missing field decodes as an empty string or zero.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class PriceCandle(val date: String = "", val close: Double = 0.0)
