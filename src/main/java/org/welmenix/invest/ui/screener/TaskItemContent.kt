/*
 * Renders a history entry by index, sending open to the session and delete to the view model.
 */
package org.welmenix.invest.ui.screener

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.welmenix.invest.data.ScreenSession
import org.welmenix.invest.data.ScreenTask

/** `items(…) { task -> … }` body for the history list. */
@Composable
internal fun LazyItemScope.TaskItemContent(
    items: List<ScreenTask>,
    session: ScreenSession,
    vm: ScreenerViewModel,
    index: Int,
) {
    // Both callbacks capture this task's id, so each row acts on its own entry.
    val task = items[index]
    HistoryRow(
        task,
        onOpen = { session.open(task.id) },
        onDelete = { vm.deleteHistory(task.id) },
    )
}
