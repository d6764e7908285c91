package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.XDigestGroup
import org.welmenix.invest.data.XDigestGroupStore
import org.welmenix.invest.data.XdigestScopeBody
import org.welmenix.invest.ui.theme.Bg
import org.welmenix.invest.ui.theme.Ink
import org.welmenix.invest.ui.theme.Ink2
import org.welmenix.invest.ui.theme.Ink3
import org.welmenix.invest.ui.theme.Line
import org.welmenix.invest.ui.theme.Line2
import org.welmenix.invest.ui.theme.Newsreader

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun XDigestSheet(
    tickers: List<Ticker>, zh: Boolean,
    onDismiss: () -> Unit,
    onStart: (List<XdigestScopeBody>) -> Unit,
) {
    // 行业分组 + 选中集：读写 XDigestGroupStore 的持久化存储
    val tickerById = remember(tickers) { tickers.associateBy { it.id } }

    // 模式选择（按市场摘要 | 按个标）+ 市场子选 + 时间窗，跨开合持久化。
    var mode by remember { mutableStateOf(XDigestGroupStore.mode) }
    // Mode, market and hours are read from the store here and written back when generation starts.
    var marketSel by remember { mutableStateOf(XDigestGroupStore.marketSel) }
    var hours by remember { mutableIntStateOf(XDigestGroupStore.hours) }

    // Runs again whenever tickers changes. Each group's tickerIds is copied into a new mutable
    // list first, so the pruning below edits that copy.
    val groups = remember(tickers) {
        val loaded = XDigestGroupStore.loadGroups()
            .map { it.copy(tickerIds = it.tickerIds.toMutableList()) }.toMutableList()
        val liveIds = tickers.map { it.id }.toSet()
        // Drops ids that are no longer among the current tickers.
        loaded.forEach { g -> g.tickerIds.retainAll(liveIds) }
        val legacy = setOf("综合/其他", "Other")
        // Groups with these names are emptied. Their tickers are then placed by industry, and the
        // emptied group is removed further down.
        loaded.forEach { if (it.name in legacy) it.tickerIds.clear() }
        // Tickers already in some group keep their place. Each other ticker goes to the group
        // named by industryGroupName(zh), and that group is created if absent. Example: A is in
        // "Chips" and B is unplaced with industry "Banks"; with no "Banks" group, a new group
        // "Banks" [B] is appended.
        val taken = loaded.flatMap { it.tickerIds }.toMutableSet()
        tickers.forEach { t ->
            if (t.id in taken) return@forEach
            val gn = t.industryGroupName(zh)
            val g = loaded.firstOrNull { it.name == gn }
            if (g != null) g.tickerIds.add(t.id)
            else loaded.add(XDigestGroup(name = gn, tickerIds = mutableListOf(t.id)))
            // Marking the id as taken means a ticker that appears twice in tickers is still placed
            // only once.
            taken.add(t.id)
        }
        loaded.removeAll { it.tickerIds.isEmpty() }   // 空组自动清理
        // The cleaned grouping is stored right away, so it holds even if the sheet is dismissed
        // without starting.
        XDigestGroupStore.saveGroups(loaded)
        mutableStateListOf<XDigestGroup>().apply { addAll(loaded) }
    }
    // Intersected with the live ids so that removed tickers never count toward scopes.
    var selected by remember(tickers) {
        mutableStateOf(XDigestGroupStore.loadSelected().intersect(tickers.map { it.id }.toSet()))
    }
    var groupsVersion by remember { mutableIntStateOf(0) }
    // Every group edit should go through this. The version bump refreshes the scope count and
    // rebuilds the keyed list, because changes inside a group's own tickerIds list are not tracked
    // as state.
    fun saveGroups() { XDigestGroupStore.saveGroups(groups); groupsVersion++ }
    // Keeps the in-memory selection and the stored selection in step.
    fun saveSelected(s: Set<String>) { selected = s; XDigestGroupStore.saveSelected(s) }
    var nameInput by remember { mutableStateOf("") }
    var showNewGroup by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<XDigestGroup?>(null) }
    var pendingMoveId by remember { mutableStateOf<String?>(null) }
    var hoverKey by remember { mutableStateOf<String?>(null) }
    // 拖拽重排状态（仅个标模式）
    var dragTid by remember { mutableStateOf<String?>(null) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var dragStartCenterY by remember { mutableFloatStateOf(0f) }
    var dragOriginGroupId by remember { mutableStateOf<String?>(null) }
    var hoverInsertAfter by remember { mutableStateOf(false) }
    // 列表项 key → 组 id 或 (组 id, 个标 id)
    val keyMeta = remember { mutableMapOf<String, Any>() }
    val listState = rememberLazyListState()

    // 读取 groupsVersion，使分组保存后重算生成范围
    groupsVersion

    // 按市场恒为 1 篇
    val scopeCount = if (mode == "markets") 1
    else xDigestSheetBuildScopes(groups, mode, marketSel, hours, selected, tickerById, zh).size
    // Market mode needs a market chosen; ticker mode needs at least one scope.
    val canStart = if (mode == "markets") marketSel.isNotEmpty() else scopeCount > 0

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Bg) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                xt(zh, "x.sheet.title"),
                color = Ink,
                fontSize = 19.sp,
                fontFamily = Newsreader,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Text(
                xt(zh, "x.sheet.desc"),
                color = Ink3, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 12.dp),
            )

            // MARK: 模式切换
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = mode == "markets", onClick = { mode = "markets" }, label = { Text(xt(zh, "x.mode.markets")) })
                FilterChip(selected = mode == "tickers", onClick = { mode = "tickers" }, label = { Text(xt(zh, "x.mode.tickers")) })
            }
            if (mode == "markets") {
                // MARK: 市场子选
                Column(Modifier.fillMaxWidth().height(320.dp).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 10.dp)) {
                    Text(xt(zh, "x.mi.hint"), color = Ink3, fontSize = 12.sp, lineHeight = 16.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips store "m:" plus the market code. Tapping sets the selection rather
                        // than toggling it, so exactly one market is active.
                        listOf("us" to "x.market.us", "hk" to "x.market.hk", "cn" to "x.market.cn").forEach { (m, mk) ->
                            val sel = marketSel == "m:$m"
                            MiChip(xt(zh, mk), sel, enabled = true) { marketSel = "m:$m" }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(0.5.dp).background(Line))
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Writes the same marketSel as the row above, so a market shows as
                        // selected in both places.
                        listOf("us" to "x.market.us", "hk" to "x.market.hk", "cn" to "x.market.cn", "global" to "x.market.global").forEach { (m, mk) ->
                            val sel = marketSel == "m:$m"
                            MiChip(xt(zh, mk), sel, enabled = true) { marketSel = "m:$m" }
                        }
                    }
                }
            } else {
                // MARK: 按个标（行业分组清单）
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    xt(zh, "x.groups.hint"),
                    color = Ink3, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.weight(1f),
                )
                if (groups.isNotEmpty()) {
                    val allIds = tickers.map { it.id }.toSet()
                    // Clears everything only when exactly all live ids are selected; any partial
                    // selection becomes all. Example: 3 of 5 selected becomes 5.
                    TextButton(onClick = {
                        saveSelected(if (selected == allIds) emptySet() else allIds)
                    }) { Text(xt(zh, "x.groups.all"), fontSize = 11.5.sp) }
                }
            }

            if (tickers.isEmpty()) {
                Text(xt(zh, "x.noTickers"), color = Ink3, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp), textAlign = TextAlign.Center)
            } else {
                // 分组保存后按 groupsVersion 重建列表
                key(groupsVersion) {
                // Recreated whenever groupsVersion changes. listState is remembered outside the
                // key, so the scroll position survives the rebuild.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth().height(320.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                ) {
                groups.forEach { g ->
                    val hdrKey = "hdr-${g.id}"
                    keyMeta[hdrKey] = g.id
                    item(key = hdrKey) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("${g.name} (${g.tickerIds.size})", color = Ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // If every id in the group is already selected, the group's ids are
                            // removed; otherwise they are added. An empty group counts as not all
                            // selected and adds nothing.
                            TextButton(onClick = {
                                val ids = g.tickerIds
                                val allSel = ids.isNotEmpty() && ids.all { it in selected }
                                saveSelected(if (allSel) selected - ids.toSet() else selected + ids)
                            }) { Text(xt(zh, "x.groups.all"), fontSize = 11.sp) }
                            TextButton(onClick = { renameTarget = g; nameInput = g.name }) { Text(xt(zh, "x.groups.rename"), fontSize = 11.sp) }
                        }
                    }
                    // A snapshot of the ids, so the item list does not change under the lazy list
                    // if tickerIds is edited later.
                    val rowIds = g.tickerIds.toList()
                    // Keys combine group id and ticker id, so they stay unique across groups as
                    // long as a ticker appears once within a group.
                    items(rowIds, key = { tid ->
                        val rowKey = "row-${g.id}-$tid"
                        keyMeta[rowKey] = g.id to tid
                        rowKey
                    }) { tid ->
                        val name = tickerById[tid]?.name ?: ""
                        // Captured at composition; the click toggles relative to this value.
                        val rowSel = selected.contains(tid)
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { saveSelected(if (rowSel) selected - tid else selected + tid) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(name, color = if (rowSel) Ink else Ink3, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // Opens the new-group dialog with this ticker as pendingMoveId, which
                            // is handed to xDigestSheetCommitNewGroup on confirm.
                            TextButton(onClick = { pendingMoveId = tid; nameInput = ""; showNewGroup = true }) { Text(xt(zh, "x.groups.new"), fontSize = 11.sp) }
                        }
                    }
                }
                item(key = "newgroup") {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp).clickable { pendingMoveId = null; nameInput = ""; showNewGroup = true },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(Icons.Outlined.Add, null, tint = Ink3, modifier = Modifier.size(13.dp))
                        Text(xt(zh, "x.groups.new"), color = Ink3, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 6.dp))
                    }
                }
                }
                }
            }
            }  // end 按个标

            // MARK: 时间窗（两种模式共用）
            Row(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(xt(zh, "x.hours"), color = Ink3, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                // Only these three windows are offered. If the stored hours is some other value,
                // no chip shows as selected until one is tapped.
                listOf(24, 48, 72).forEach { h ->
                    FilterChip(
                        selected = hours == h,
                        onClick = { hours = h },
                        label = { Text("${h}h") },
                    )
                }
            }

            Text(xt(zh, "x.handlesInfo"), color = Ink3, fontSize = 11.5.sp, lineHeight = 15.sp, modifier = Modifier.padding(horizontal = 20.dp))

            // MARK: 生成键
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (canStart) Ink else Line2)
                    .clickable(enabled = canStart) {
                        // Every setting is stored before onStart. Scopes are rebuilt from the
                        // current state at click time rather than reused from the count computed
                        // during composition.
                        XDigestGroupStore.mode = mode
                        XDigestGroupStore.marketSel = marketSel
                        XDigestGroupStore.hours = hours
                        XDigestGroupStore.saveGroups(groups.toList())
                        XDigestGroupStore.saveSelected(selected)
                        onStart(xDigestSheetBuildScopes(groups, mode, marketSel, hours, selected, tickerById, zh))
                    }
                    .padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The count appears only in ticker mode with at least one scope; it is formatted
                // into the "x.genN" template.
                Text(
                    if (mode == "tickers" && scopeCount > 0) String.format(xt(zh, "x.genN"), scopeCount) else xt(zh, "x.start"),
                    color = Bg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // 新建分组 Dialog
    if (showNewGroup) {
        // Both dismiss paths clear pendingMoveId and the typed name, so the next dialog starts
        // fresh.
        AlertDialog(
            onDismissRequest = { showNewGroup = false; pendingMoveId = null; nameInput = "" },
            confirmButton = {
                TextButton(onClick = {
                    xDigestSheetCommitNewGroup(groups, nameInput, pendingMoveId, groupsVersion)
                    showNewGroup = false
                }) { Text(xt(zh, "x.groups.create")) }
            },
            dismissButton = { TextButton(onClick = { showNewGroup = false; pendingMoveId = null; nameInput = "" }) { Text(xt(zh, "x.cancel")) } },
            title = { Text(xt(zh, "x.groups.new")) },
            text = { OutlinedTextField(value = nameInput, onValueChange = { nameInput = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(xt(zh, "x.groups.name")) }, singleLine = true) },
        )
    }

    // 重命名分组 Dialog
    val rt = renameTarget
    // A name that is blank after trimming leaves the group unchanged, but the dialog still closes.
    // The group is found by id, not by position. Assigning a copy with the new name into the list
    // and calling saveGroups stores the change and refreshes the list.
    if (rt != null) {
        AlertDialog(
            onDismissRequest = { renameTarget = null; nameInput = "" },
            confirmButton = {
                TextButton(onClick = {
                    val nn = nameInput.trim()
                    if (nn.isNotEmpty()) { val i = groups.indexOfFirst { it.id == rt.id }; if (i >= 0) { groups[i] = groups[i].copy(name = nn); saveGroups() } }
                    renameTarget = null; nameInput = ""
                }) { Text(xt(zh, "x.groups.save")) }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null; nameInput = "" }) { Text(xt(zh, "x.cancel")) } },
            title = { Text(xt(zh, "x.groups.rename")) },
            text = { OutlinedTextField(value = nameInput, onValueChange = { nameInput = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(xt(zh, "x.groups.name")) }, singleLine = true) },
        )
    }
}
