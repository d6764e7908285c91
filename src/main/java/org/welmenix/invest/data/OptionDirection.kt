package org.welmenix.invest.data

// ─────────── 期权策略四向分类 ───────────
//
// isSell/isPut 二元组把期权候选分进 4 种“卖买 × 看涨看跌”组合。
enum class OptionDirection(val isSell: Boolean, val isPut: Boolean) {
  /** 卖看跌。 */
  SELL_PUT(true, true),
  /** 卖看涨。 */
  SELL_CALL(true, false),
  /** 买看跌。 */
  BUY_PUT(false, true),
  /** 买看涨。 */
  BUY_CALL(false, false),
}
