/*
 * Renders one row of the ticker switch list from a held list of tickers and an index, so a lazy
 * list can call one instance for every row. The row highlights the ticker whose id equals
 * currentId and sends clicks to onPick through a remembered TickerPickAction.
 */
package org.welmenix.invest.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3

/**
 * TickerSwitchSheet 列表行：代码（当前项高亮）、名称与热度，点击回调 `onPick`。
 */
class TickerSwitchItem(
    private val items: List<Ticker>,
    private val onPick: (Ticker) -> Unit,
    private val currentId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An out-of-range index throws here, so the caller must pass only indices within items.
        val t = items[i]
        // Keyed on both onPick and t, so a new callback or a different ticker at this index gets a
        // fresh click handler.
        val pick = remember(onPick, t) { TickerPickAction(onPick, t) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = pick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the symbol changes color: accent for the current ticker, ink for all others.
            Text(
                t.displaySymbol,
                color = if (t.id == currentId) accent else ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A null name shows as empty text; weight(1f) gives the name the leftover width, which
            // keeps the heat label at the row's end, and maxLines = 1 keeps long names on one
            // line.
            Text(
                t.name.orEmpty(),
                color = ink3,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
            )
            // The heat value is shown after the label as it is, with no formatting.
            Text(
                "热度 ${t.heat}",
                color = ink3,
                fontSize = 11.sp,
            )
        }
    }
}
