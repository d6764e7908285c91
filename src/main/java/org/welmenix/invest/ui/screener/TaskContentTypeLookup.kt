package org.welmenix.invest.ui.screener

import org.welmenix.invest.data.ScreenTask

/** Maps a list index to the [contentType] of the task at that index. */
internal class TaskContentTypeLookup(
    private val contentType: (ScreenTask) -> Any?,
    private val items: List<ScreenTask>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
