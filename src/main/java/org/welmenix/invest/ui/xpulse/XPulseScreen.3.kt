package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.data.XDigestGroup
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line2

// Header row of a digest group, with its selection icon, name, selected count and overflow menu.
@Composable
private fun GroupHeader(
    group: XDigestGroup,
    highlighted: Boolean,
    selectedIds: Set<String>,
    active: Boolean = false,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val selectedCount = group.tickerIds.count(selectedIds::contains)
    // Menu open state survives recomposition but is not keyed to the group, so it stays with this
    // call site.
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 2.dp)
            .then(if (active) Modifier.border(1.5.dp, accent, RoundedCornerShape(8.dp)).padding(2.dp) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the leftover width so the menu icon stays at the row end; clipping
        // before clickable keeps the ripple rounded.
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The empty check comes first, so a group with no tickers shows the unchecked icon
            // rather than the full one.
            val groupSelectionIcon = when {
                selectedCount == 0 -> Icons.Filled.RadioButtonUnchecked
                selectedCount == group.tickerIds.size -> Icons.Filled.CheckCircle
                else -> Icons.Filled.RemoveCircle
            }
            Icon(
                groupSelectionIcon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (selectedCount > 0) accent else line2,
            )
            Text(group.name, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
            // Shows the fraction only for a partial selection: 2 of 5 gives "2/5", while 0 or 5
            // selected gives "5".
            val selectionCount = if (selectedCount in 1 until group.tickerIds.size) {
                "$selectedCount/${group.tickerIds.size}"
            } else {
                group.tickerIds.size.toString()
            }
            Text(selectionCount, color = ink3, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
        }
        // The Box anchors the dropdown to the menu icon.
        Box {
            Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = "组菜单",
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { menuOpen.value = true },
                tint = ink3,
            )
            // Each item closes the menu before running its callback.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                DropdownMenuItem(
                    text = { Text(if (highlighted) "取消高亮" else "高亮分组") },
                    onClick = { menuOpen.value = false; onRename() },
                )
                DropdownMenuItem(
                    text = { Text(if (highlighted) "取消高亮" else "删除分组") },
                    onClick = { menuOpen.value = false; onDelete() },
                )
            }
        }
    }
}
