/*
 * Sets or clears a ticker's pinned state in the watchlist as a suspend action.
 */
package org.welmenix.invest.ui.components

import kotlinx.coroutines.CoroutineScope
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker

/** 置顶 / 取消置顶（失败静默）。 */
internal class PinTickerAction(
    private val ticker: Ticker,
    private val next: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // next is the target pinned state; any error is swallowed with no feedback to the user.
        runCatching { ServiceLocator.watchlist.pin(ticker.id, next) }
    }
}
