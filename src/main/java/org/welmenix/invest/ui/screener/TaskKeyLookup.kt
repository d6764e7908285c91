package org.welmenix.invest.ui.screener

import org.welmenix.invest.data.ScreenTask

/** Maps a list index to the key of the task at that index. */
internal class TaskKeyLookup(
    private val key: (ScreenTask) -> Any,
    private val items: List<ScreenTask>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
