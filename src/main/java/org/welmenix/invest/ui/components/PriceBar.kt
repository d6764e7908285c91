/*
 * Loads one price response per symbol on the IO dispatcher, then draws a tappable header row with
 * the latest price and signed daily change, plus a divider underneath. Tapping the row toggles the
 * range chips and a close-price line chart built from the tail of the history. The fetched data,
 * the open flag and the chosen range are all remembered per symbol, so switching symbols resets
 * them to empty, closed and "3M" and starts a new fetch. RangeChip only writes the range, and
 * PriceChart only reads the slice it is given.
 */
package org.welmenix.invest.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.welmenix.invest.data.DirectPrices
import org.welmenix.invest.data.PriceCandle
import org.welmenix.invest.data.PricesResponse
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.jetBrainsMono
import org.welmenix.invest.ui.theme.line
import org.welmenix.invest.ui.theme.up

// Inline price header. Live quote + an expandable mini price line chart over a
// 1M / 3M / 1Y range (a pure-canvas sparkline; no chart library). Hides if no data is available.
@Composable
fun PriceBar(symbol: String, modifier: Modifier = Modifier) {
    // Stays null until the fetch finishes, and the early returns below keep the whole bar, divider
    // included, off screen until then.
    var data by remember(symbol) { mutableStateOf<PricesResponse?>(null) }
    var open by remember(symbol) { mutableStateOf(false) }
    var range by remember(symbol) { mutableStateOf("3M") }

    // The effect restarts whenever the symbol changes. Each source is wrapped in runCatching, so a
    // thrown exception becomes null and falls through to the next source. If both fail, data stays
    // null and nothing is shown.
    LaunchedEffect(symbol) {
        // Direct live fetch first, watchlist repository as fallback.
        data = withContext(Dispatchers.IO) {
            runCatching { DirectPrices.fetch(symbol, 400) }.getOrNull()
                ?: runCatching { ServiceLocator.watchlist.prices(symbol, days = 400) }.getOrNull()
        }
    }
    // Both a missing response and a response without a quote end composition here with no
    // placeholder.
    val resp = data ?: return
    val q = resp.quote ?: return
    // A change of exactly zero counts as up, so it uses the up colour and a plus sign, for example
    // "+0.00%".
    val isUp = q.changePct >= 0
    val color = if (isUp) up else danger

    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }
                .padding(horizontal = 16.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(fmtPrice(q.price), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = jetBrainsMono)
            // Only the plus sign is added by hand, since the format already puts a minus in front
            // of negative values.
            Text("${if (isUp) "+" else ""}${"%.2f".format(q.changePct)}%",
                color = color, fontSize = 12.sp, fontFamily = jetBrainsMono,
                modifier = Modifier.padding(start = 8.dp))
            Spacer(Modifier.weight(1f))
            if (open) {
                RangeChip("1M", range == "1M") { range = "1M" }
                RangeChip("3M", range == "3M") { range = "3M" }
                RangeChip("1Y", range == "1Y") { range = "1Y" }
                Spacer(Modifier.width(4.dp))
            }
            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
                tint = ink3, modifier = Modifier.size(16.dp))
        }
        // The chart needs both the open state and some history, so an open bar with empty history
        // shows only the row and the divider.
        if (open && resp.history.isNotEmpty()) {
            // These are counts of trailing candles, not calendar days. For example "3M" keeps the
            // last 66 entries, and takeLast returns the whole list when the history is shorter.
            val n = when (range) {
                "1M" -> 22; "3M" -> 66; else -> 250
            }
            PriceChart(resp.history.takeLast(n), color,
                Modifier.fillMaxWidth().height(120.dp).padding(horizontal = 16.dp, vertical = 4.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
    }
}

@Composable
private fun RangeChip(label: String, active: Boolean, onClick: () -> Unit) {
    Text(label, fontSize = 11.sp,
        color = if (active) ink else ink3, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(6.dp))
            .background(if (active) line else Color.Transparent).clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 3.dp))
}

@Composable
private fun PriceChart(bars: List<PriceCandle>, color: Color, modifier: Modifier) {
    val values = bars.map { it.close }
    val lo = values.minOrNull() ?: return
    val hi = values.maxOrNull() ?: return
    // A flat series would divide by zero, so the span falls back to 1.0 and every point maps to
    // the bottom of the chart.
    val span = (hi - lo).takeIf { it > 0 } ?: 1.0
    Canvas(modifier) {
        val w = size.width; val h = size.height; val n = values.size
        // With a single value only a moveTo is issued, so the path has no segment to stroke.
        val dx = if (n > 1) w / (n - 1).toFloat() else w
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * dx
            // The lowest close maps to h minus 2 and the highest to 2, which keeps a 2px margin at
            // top and bottom. For example, with h equal to 100, hi gives y 2 and lo gives y 98.
            val y = (h - 4f) * (1f - ((v - lo) / span).toFloat()) + 2f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 1.5.dp.toPx()))
    }
}

/**
 * Prices of 1000 or more drop their decimals, for example 1234.56 becomes "1235" while 99.5
 * becomes "99.50".
 */
private fun fmtPrice(p: Double) = if (p >= 1000) "%.0f".format(p) else "%.2f".format(p)
