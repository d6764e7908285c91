/*
 * Shows how many screen results came back, as one secondary-colored label line in the lazy list.
 */
package org.welmenix.invest.ui.screener

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.welmenix.invest.data.ScreenResultItem
import org.welmenix.invest.ui.theme.ink2

/** "命中 N 个标的" header shown above the result list. */
@Composable
internal fun LazyItemScope.ScreenerResultCountLabel(results: List<ScreenResultItem>) {
    // The count is results.size, so an empty list shows 0 and three hits show 3.
    Text(
        "命中 ${results.size} 个标的",
        color = ink2, style = MaterialTheme.typography.labelLarge,
    )
}
