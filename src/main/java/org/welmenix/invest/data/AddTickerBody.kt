/*
 * Serializable body pairing a ticker symbol with a name that defaults to null when omitted.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable data class AddTickerBody(val symbol: String, val name: String? = null)
