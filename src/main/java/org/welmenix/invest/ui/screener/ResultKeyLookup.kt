package org.welmenix.invest.ui.screener

import org.welmenix.invest.data.ScreenResultItem

/** Maps a list index to the key of the result at that index. */
internal class ResultKeyLookup(
    private val key: (ScreenResultItem) -> Any,
    private val items: List<ScreenResultItem>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
