package org.welmenix.invest.ui.watchlist

import org.welmenix.invest.data.Ticker

/**
 * Maps a row index to the content type of the ticker at that position.
 */
internal class TickerContentTypeLookup(
    private val contentType: Function1<Ticker?, Any?>,
    private val items: List<Ticker>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; the content type may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
