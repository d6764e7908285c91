/*
 * Looks up the result at an index, flags it as added when its symbol appears in the given set, and
 * renders its row.
 */
package org.welmenix.invest.ui.screener

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.welmenix.invest.data.ScreenResultItem

/** `items(…) { item -> … }` body for the result list. */
@Composable
internal fun LazyItemScope.ResultItemContent(
    items: List<ScreenResultItem>,
    vm: ScreenerViewModel,
    index: Int,
    added: State<Set<String>>,
) {
    val item = items[index]
    // Reading added.value here makes the row recompose when the set changes.
    val isAdded = item.symbol in added.value
    ResultRow(item, isAdded) { vm.addToWatchlist(item.symbol, item.name) }
}
