/*
 * Reads a Boolean state to pick the run button's content, and recomposes whenever that flag
 * changes.
 */
package org.welmenix.invest.ui.screener

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.welmenix.invest.ui.theme.bg

/** The run-button's center: loading spinner while running, static label otherwise. */
@Composable
internal fun RowScope.ScreenerButtonLabel(running: State<Boolean>) {
    // True draws a 20dp-high spinner with a 2dp stroke in the bg color; false shows the fixed
    // text.
    if (running.value) CircularProgressIndicator(
        Modifier.height(20.dp), color = bg, strokeWidth = 2.dp,
    ) else Text("开始选股")
}
