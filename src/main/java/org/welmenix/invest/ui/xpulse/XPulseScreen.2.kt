package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.XDigestGroup
import org.welmenix.invest.data.XDigestGroupStore
import org.welmenix.invest.data.XdigestScopeBody
import org.welmenix.invest.ui.theme.Bg
import org.welmenix.invest.ui.theme.BgElev
import org.welmenix.invest.ui.theme.Ink
import org.welmenix.invest.ui.theme.Ink2
import org.welmenix.invest.ui.theme.Line

private fun market(state: MutableState<String>): String = state.value

private fun scopeKey(state: MutableState<String>): String = state.value

private fun sliceCount(state: MutableIntState): Int = state.intValue

private fun selectedTickers(state: MutableState<Set<String>>): Set<String> = state.value

private fun revision(state: MutableIntState): Int = state.intValue

private fun newGroupName(state: MutableState<String>): String = state.value

private fun showNewGroupField(state: MutableState<Boolean>): Boolean = state.value

private fun setShowNewGroupField(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editingGroup(state: MutableState<XDigestGroup?>): XDigestGroup? = state.value

private fun movingTicker(state: MutableState<String?>): String? = state.value

private fun draggedTicker(state: MutableState<String?>): String? = state.value

private fun draggedGroupId(state: MutableState<String?>): String? = state.value

private fun dragBaseOffset(state: MutableFloatState): Float = state.floatValue

private fun dragOffset(state: MutableFloatState): Float = state.floatValue

private fun dropTargetKey(state: MutableState<String?>): String? = state.value

private fun dropAfter(state: MutableState<Boolean>): Boolean = state.value

private fun setDropAfter(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun saveGroups(groups: SnapshotStateList<XDigestGroup>, revisionState: MutableIntState) {
    XDigestGroupStore.saveGroups(groups.toList())
    // The revision is bumped after persisting so readers of it recompute.
    setRevision(revisionState, revision(revisionState) + 1)
}

private fun saveSelected(selectedState: MutableState<Set<String>>, ids: Set<String>) {
    setSelectedTickers(selectedState, ids)
    XDigestGroupStore.saveSelected(ids)
}

/** Move a single ticker to [toGroupId] at [index] (or append when null). */
private fun move(groups: SnapshotStateList<XDigestGroup>, revisionState: MutableIntState, id: String, toGroupId: String, index: Int? = null) {
    // The ticker is removed from every group first, so it ends up in exactly one group.
    groups.forEach { g -> g.tickerIds.remove(id) }
    val target = groups.find { g -> g.id == toGroupId }
    if (target != null) {
        // A null index appends, and any other index is clamped to the current list size.
        val at = (index ?: target.tickerIds.size).coerceIn(0, target.tickerIds.size)
        target.tickerIds.add(at, id)
    }
    // Groups left empty by the move, including the source group, are dropped.
    groups.removeAll { g -> g.tickerIds.isEmpty() }
    saveGroups(groups, revisionState)
}

// Drop targets map a row key to either a group id (header) or a (groupId, tickerId) pair (row).
private fun resolveDrop(dropTargets: Map<String, Any>, groups: SnapshotStateList<XDigestGroup>, draggedTickerState: MutableState<String?>, dropTargetState: MutableState<String?>, dropAfterState: MutableState<Boolean>): Pair<String, Int>? {
    val dragged = draggedTicker(draggedTickerState) ?: return null
    val target = dropTargetKey(dropTargetState) ?: return null
    val hit = dropTargets[target]
    // A header hit drops the ticker at the top of that group.
    if (hit is String) return hit to 0
    if (hit !is Pair<*, *>) return null
    val gid = hit.first as String
    val tid = hit.second as String
    val group = groups.find { g -> g.id == gid } ?: return null
    // The index is taken with the dragged ticker left out because move() removes it before
    // inserting. Example: group [A, B, C], drag A below C: filtered [B, C] gives C at 1, plus 1 is
    // 2, and [B, C] with A at 2 is [B, C, A].
    val idx = group.tickerIds.filter { id -> id != dragged }.indexOf(tid)
    if (idx < 0) return null
    return gid to (if (dropAfter(dropAfterState)) idx + 1 else idx)
}

private fun onRowDragStart(listState: LazyListState, draggedTickerState: MutableState<String?>, draggedGroupState: MutableState<String?>, dropTargetState: MutableState<String?>, dropAfterState: MutableState<Boolean>, dragOffsetState: MutableFloatState, dragBaseState: MutableFloatState, g: XDigestGroup, id: String) {
    setDraggedTicker(draggedTickerState, id)
    setDraggedGroupId(draggedGroupState, g.id)
    setDropTargetKey(dropTargetState, "row-${g.id}-$id")
    setDropAfter(dropAfterState, false)
    setDragOffset(dragOffsetState, 0f)
    val item = listState.layoutInfo.visibleItemsInfo.find { info -> info.key == "row-${g.id}-$id" }
    // The base is the centre of the dragged row when the drag starts, or 0 if that row is not laid
    // out.
    setDragBaseOffset(dragBaseState, item?.let { info -> info.offset + info.size / 2f } ?: 0f)
}

private fun onRowDrag(listState: LazyListState, draggedTickerState: MutableState<String?>, dragOffsetState: MutableFloatState, dragBaseState: MutableFloatState, draggedGroupState: MutableState<String?>, dropTargetState: MutableState<String?>, dropAfterState: MutableState<Boolean>, delta: Float) {
    if (draggedTicker(draggedTickerState) == null) return
    setDragOffset(dragOffsetState, dragOffset(dragOffsetState) + delta)
    val center = dragBaseOffset(dragBaseState) + dragOffset(dragOffsetState)
    // The dragged row is skipped so it can never become its own drop target.
    val excludeKey = "row-${draggedGroupId(draggedGroupState)}-${draggedTicker(draggedTickerState)}"
    val visible = listState.layoutInfo.visibleItemsInfo.filter { info -> info.key != excludeKey }
    // The target is the visible item whose centre is nearest the dragged centre. With nothing
    // visible, the previous target stays.
    val best = visible.minByOrNull { info -> abs((info.offset + info.size / 2f) - center) } ?: return
    setDropTargetKey(dropTargetState, best.key as? String)
    // Headers never take "after". For rows it is true only when the dragged centre lies below the
    // target's midpoint.
    setDropAfter(dropAfterState, dropTargetKey(dropTargetState)?.startsWith("hdr-") != true && center > best.offset + best.size / 2f)
}

private fun onRowDragEnd(draggedTickerState: MutableState<String?>, dropTargets: Map<String, Any>, groups: SnapshotStateList<XDigestGroup>, dropTargetState: MutableState<String?>, dropAfterState: MutableState<Boolean>, revisionState: MutableIntState, draggedGroupState: MutableState<String?>, dragOffsetState: MutableFloatState) {
    // Drag state is cleared even when no valid drop resolves.
    val drag = draggedTicker(draggedTickerState)
    val drop = resolveDrop(dropTargets, groups, draggedTickerState, dropTargetState, dropAfterState)
    if (drag != null && drop != null) move(groups, revisionState, drag, drop.first, drop.second)
    setDraggedTicker(draggedTickerState, null)
    setDraggedGroupId(draggedGroupState, null)
    setDropTargetKey(dropTargetState, null)
    setDropAfter(dropAfterState, false)
    setDragOffset(dragOffsetState, 0f)
}

// Members of a deleted group fall back to the group named after their industry.
private fun deleteGroup(groups: SnapshotStateList<XDigestGroup>, tickers: Map<String, Ticker>, zh: Boolean, revisionState: MutableIntState, g: XDigestGroup) {
    // Members are copied before the group is removed from the list.
    val members = g.tickerIds.toList()
    groups.removeAll { grp -> grp.id == g.id }
    members.forEach { id ->
        val ticker = tickers[id] ?: return@forEach
        val bucket = ticker.industryGroupName(zh)
        // The destination is matched by name. If no group has that name, a new one is created.
        val dest = groups.find { grp -> grp.name == bucket }
        if (dest != null) dest.tickerIds.add(id) else groups.add(XDigestGroup(name = bucket, tickerIds = mutableListOf(id)))
    }
    saveGroups(groups, revisionState)
}

private fun commitNewGroup(groups: SnapshotStateList<XDigestGroup>, nameState: MutableState<String>, movingState: MutableState<String?>, revisionState: MutableIntState) {
    val name = newGroupName(nameState).trim()
    // A blank name cancels the pending move without creating a group.
    if (name.isEmpty()) { setMovingTicker(movingState, null); return }
    val existing = groups.find { g -> g.name == name }
    // Reusing an existing name moves into that group instead of adding a duplicate.
    if (existing != null) {
        movingTicker(movingState)?.let { id -> move(groups, revisionState, id, existing.id) }
    } else {
        val fresh = XDigestGroup(name = name)
        movingTicker(movingState)?.let { id ->
            groups.forEach { g -> g.tickerIds.remove(id) }
            fresh.tickerIds.add(id)
        }
        groups.add(fresh)
        // The new group is kept even when empty. Only groups emptied by the removal are dropped.
        groups.removeAll { grp -> grp.tickerIds.isEmpty() && grp.id != fresh.id }
        saveGroups(groups, revisionState)
    }
    setMovingTicker(movingState, null)
    setNewGroupName(nameState, "")
}

private fun buildScopes(groups: SnapshotStateList<XDigestGroup>, marketState: MutableState<String>, scopeKeyState: MutableState<String>, sliceState: MutableIntState, selectedState: MutableState<Set<String>>, tickers: Map<String, Ticker>, zh: Boolean): List<XdigestScopeBody> {
    // Key prefix "i:" selects an industry scope. Any other key is read as a market with "m:"
    // stripped.
    if (market(marketState) == "markets") {
        val key = scopeKey(scopeKeyState)
        val body = when {
            key.startsWith("i:") -> XdigestScopeBody("industry", null, key.removePrefix("i:"), null, sliceCount(sliceState))
            else -> XdigestScopeBody("markets", listOf(key.removePrefix("m:")), null, null, sliceCount(sliceState))
        }
        return listOf(body)
    }
    val selected = selectedTickers(selectedState)
    // The order follows group order, then order within the group, not selection order. Selected
    // ids without a ticker are skipped.
    val picked = groups.flatMap { g -> g.tickerIds.filter { id -> selected.contains(id) } }.mapNotNull { id -> tickers[id] }
    if (picked.isEmpty()) return emptyList()
    return XDigestGroupStore.evenSplit(picked, 8).map { chunk ->
        // A chunk carries an industry only when every ticker in it shares the same known one.
        val single = (chunk.map { t -> t.industryGroup ?: "other" }.toSet() - "other").singleOrNull()
        // For example, with industries {tech, null}, removing "other" leaves tech. Not every
        // ticker is tech, so the industry is null.
        val industry = single?.takeIf { s -> chunk.all { t -> (t.industryGroup ?: "other") == s } }
        XdigestScopeBody("tickers", null, industry, chunk.map { t -> labelOf(t, zh) }, sliceCount(sliceState))
    }
}

@Composable
private fun MiChip(text: String, selected: Boolean, large: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) Ink else BgElev)
            .border(1.dp, if (selected) Ink else Line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = if (large) 16.dp else 12.dp, vertical = if (large) 9.dp else 6.dp),
        color = if (selected) Bg else Ink2,
        fontSize = if (large) 14.sp else 12.5.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}
