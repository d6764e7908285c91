package org.welmenix.invest.ui.watchlist

import org.welmenix.invest.data.Ticker

/**
 * Maps a row index to the key of the ticker at that position.
 */
internal class ItemsKey2(
    private val `$key`: Function1<Ticker, Any>,
    private val `$list`: List<Ticker>,
) : Function1<Int, Any> {
    /**
     * An index outside `$list` throws; `$key` never yields null.
     */
    override fun invoke(p1: Int) = `$key`(`$list`[p1])
}
