package org.welmenix.invest.data

/** Criteria for an option search; every optional filter is unset when null. */
data class OptionSearchInput(
    val direction: OptionDirection,
    val maxDte: Int,
    val acceptPrice: Double? = null,
    val minAnnual: Double? = null,
    val targetPrice: Double? = null,
    val minReturnX: Double? = null,
    val maxPremium: Double? = null,
    val minOi: Double? = null,
    val maxSpreadPct: Double? = null,
)
