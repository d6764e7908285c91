package org.welmenix.invest.ui.watchlist

import org.welmenix.invest.data.Ticker

/**
 * Maps a row index to the key of the ticker at that position.
 */
internal class TickerKeyLookup(
    private val key: Function1<Ticker, Any>,
    private val items: List<Ticker>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws; key never yields null.
     */
    override fun invoke(index: Int) = key(items[index])
}
