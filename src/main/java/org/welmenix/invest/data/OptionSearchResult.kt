package org.welmenix.invest.data

/** The rows found by an option search for one symbol. */
data class OptionSearchResult(
    val symbol: String,
    val spot: Double,
    val asOf: String,
    val direction: OptionDirection,
    val rows: List<OptionRow>,
)
