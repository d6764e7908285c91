package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.XDigestGroup
import org.welmenix.invest.ui.theme.Accent
import org.welmenix.invest.ui.theme.BgElev
import org.welmenix.invest.ui.theme.Ink
import org.welmenix.invest.ui.theme.Ink2
import org.welmenix.invest.ui.theme.Ink3
import org.welmenix.invest.ui.theme.JetBrainsMono
import org.welmenix.invest.ui.theme.Line2

// A ticker row that can be checked, dragged to reorder and long-pressed to move to another group.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TickerRow(
    t: Ticker,
    group: XDigestGroup,
    groups: List<XDigestGroup>,
    zh: Boolean,
    checked: Boolean,
    dragging: Boolean = false,
    dragOffsetY: Float = 0f,
    showDropTop: Boolean = false,
    showDropBottom: Boolean = false,
    onToggle: () -> Unit,
    onMoveTo: (XDigestGroup) -> Unit,
    onMoveToNew: () -> Unit,
    onDragStart: () -> Unit = {},
    onDrag: (Float) -> Unit = {},
    onDragEnd: () -> Unit = {},
) {
    // Each row keeps its own menu state, so long-pressing one row opens only its own menu.
    var menu by remember { mutableStateOf(false) }
    Column {
        if (showDropTop) Box(Modifier.fillMaxWidth().height(2.dp).background(Accent))
        Box {
            Row(
                Modifier.fillMaxWidth()
                    .graphicsLayer {
                        // The offset is applied at draw time, so the row follows the finger
                        // without relayout and its neighbours keep their positions.
                        translationY = dragOffsetY
                        shadowElevation = if (dragging) 6f else 0f
                        alpha = if (dragging) 0.92f else 1f
                    }
                    .zIndex(if (dragging) 1f else 0f)
                    .background(if (dragging) BgElev else Color.Transparent, RoundedCornerShape(8.dp))
                    .combinedClickable(onClick = onToggle, onLongClick = { menu = true })
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (checked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = if (checked) Accent else Line2,
                    modifier = Modifier.size(19.dp),
                )
                Text(
                    t.displaySymbol,
                    color = Ink,
                    fontFamily = JetBrainsMono,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 10.dp),
                )
                Text(
                    (if (zh) t.name else t.nameEn ?: t.name) ?: "",
                    color = Ink2,
                    fontSize = 13.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
                Box(
                    Modifier.size(28.dp).pointerInput(t.id) {
                        // The drag starts only after a long press on the handle, and cancel also
                        // calls onDragEnd, so the caller's drag state is cleared however the
                        // gesture ends. Consuming each change keeps other pointer handlers from
                        // acting on the same movement. onDrag gets the per-event y delta, not a
                        // running total.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { onDragStart() },
                            onDragEnd = { onDragEnd() },
                            onDragCancel = { onDragEnd() },
                            onDrag = { change, drag ->
                                change.consume(); onDrag(drag.y)
                            },
                        )
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.DragHandle, contentDescription = "拖动排序", tint = Ink3, modifier = Modifier.size(16.dp))
                }
            }
            // 单个标的换组：长按该标的弹出目标组（任一标的都可单独归组/改组）
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The row's own group is left out, so the menu offers only other groups plus "move
                // to new".
                for (gg in groups.filter { it.id != group.id }) {
                    DropdownMenuItem(
                        text = { Text((if (gg.companyGroup) xt(zh, "x.company_group") else gg.title) + " ")
                            Icon(
                                if (gg.companyGroup) Icons.Filled.Lock else Icons.Filled.FolderOpen,
                                contentDescription = null, tint = Ink2, modifier = Modifier.size(13.dp),
                            ) },
                        onClick = { menu = false; onMoveTo(gg) },
                    )
                }
                DropdownMenuItem(text = { Text(xt(zh, "x.move_new")) }, onClick = { menu = false; onMoveToNew() })
            }
        }
        if (showDropBottom) Box(Modifier.fillMaxWidth().height(2.dp).background(Accent))
    }
}

private fun labelOf(t: Ticker, zh: Boolean): String {
    // Lowercased so prefix matching ignores case. Any other prefix gives an empty region.
    val c = t.symbol.lowercase()
    val region = when {
        c.startsWith("us.") -> xt(zh, "x.market.us")
        c.startsWith("hk.") -> xt(zh, "x.market.hk")
        c.startsWith("sh.") || c.startsWith("sz.") || c.startsWith("bj.") -> xt(zh, "x.market.cn")
        else -> ""
    }
    // Chinese output ignores nameEn. English falls back to name, then to an empty string.
    val en = (if (!zh) t.nameEn else null) ?: t.name ?: ""
    val group = t.industryGroup
    // A null industryGroup counts as "other", and "other" adds no suffix.
    val group2 = if ((group ?: "other") == "other") "" else "·${t.industryGroupName(zh)}"
    // The brackets appear only when a region or an industry suffix exists. With region R and
    // industry G the tag is "（R·G）". With no region it is "（·G）".
    val tag = if (region.isEmpty() && group2.isEmpty()) "" else "（$region$group2）"
    val nm = if (en.isNotEmpty()) " $en" else ""
    return "${t.displaySymbol}$nm$tag"
}
