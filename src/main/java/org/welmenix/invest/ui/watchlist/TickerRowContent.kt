package org.welmenix.invest.ui.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.welmenix.invest.data.LiteQuote
import org.welmenix.invest.data.Ticker

/**
 * Draws the watchlist row for the ticker at the given index.
 */
internal class TickerRowContent(
    private val list: List<Ticker>,
    private val maxAbsChange: Int,
    private val quotes: Map<String, LiteQuote>,
    private val onOpenTicker: Function1<Ticker?, Unit>,
    private val onPin: Function1<Ticker?, Unit>,
    private val onRemove: Function1<Ticker?, Unit>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside list throws; this ticker is what every callback below receives.
        val ticker = list[index]
        // A symbol absent from quotes gives null, passed to StockRow as is.
        val quote = quotes[ticker.symbol]
        // Each callback captures this row's ticker, so a tap acts on it.
        StockRow(
            t = ticker,
            maxAbsChange = maxAbsChange,
            q = quote,
            onClick = {
                onOpenTicker(ticker)
            },
            onPin = {
                onPin(ticker)
            },
            onRemove = {
                onRemove(ticker)
            },
        )
    }
}
