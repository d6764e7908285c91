package org.welmenix.invest.ui.screener

import org.welmenix.invest.data.ScreenResultItem

/** Maps a list index to the [contentType] of the result at that index. */
internal class ResultContentTypeLookup(
    private val contentType: (ScreenResultItem) -> Any?,
    private val items: List<ScreenResultItem>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
