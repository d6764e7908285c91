package org.welmenix.invest.ui.components

import org.welmenix.invest.data.Ticker

/**
 * ticker 切换列表行的点击回调 —— 把被点的 ticker 交给 `onPick`。
 */
internal class TickerPickAction(
    private val onPick: (Ticker) -> Unit,
    private val ticker: Ticker,
) : () -> Unit {
    /**
     * Always hands over the ticker captured at construction.
     */
    override fun invoke() = onPick(ticker)
}
