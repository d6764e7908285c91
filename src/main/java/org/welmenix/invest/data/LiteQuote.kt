package org.welmenix.invest.data

/**
 * Quote carrying only price + day change%.
 */
data class LiteQuote(val price: Double, val changePct: Double)
