package org.welmenix.invest.ui.watchlist

import org.welmenix.invest.data.Ticker

/**
 * Maps a row index to the content type of the ticker at that position.
 */
internal class ItemsContentType3(
    private val `$contentType`: Function1<Ticker?, Any?>,
    private val `$list`: List<Ticker>,
) : Function1<Int, Any?> {
    /**
     * An index outside `$list` throws; the content type may be null.
     */
    override fun invoke(p1: Int) = `$contentType`(`$list`[p1])
}
