package org.welmenix.invest.data

// ─────────── 期权链聚合结果 ───────────

/** 一行期权 */
data class OptionRow(
    val contract: String,
    val occ: String,
    val isPut: Boolean,
    val strike: Double,
    val dte: Int,
    val oi: Int,
    val breakeven: Double,
    val priceStr: String,
    val annualized: Double? = null,
    val assignProb: Double? = null,
    val returnX: Double? = null,
    val winProb: Double? = null,
    val premium: Int? = null,
)
