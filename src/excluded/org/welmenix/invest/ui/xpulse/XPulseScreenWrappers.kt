/*
 * Keeps small readers and setters for Compose state holders used by the XPulse screen, its digest
 * sheet and the history view, and private composables that pass their arguments by position to the
 * screen, sheet, header, pill, chip and row composables. Each reader returns the holder's current
 * value, so calling it during composition subscribes the caller to later writes. Each setter
 * replaces the value whole, and that write is what notifies those readers. The holders are created
 * and owned by callers, and nothing here stores state of its own.
 */
package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.XDigestGroup
import org.welmenix.invest.data.XdigestScopeBody

// Small state readers and writers for the XPulse screen, its sheets and its
// history view, plus composable wrappers that pass their arguments on to the
// screen, sheet, header and row composables. The members used here, declared
// in XPulseScreen.kt, are:
//
// fun XPulseScreen(onNavigate: (String) -> Unit, onOpenDocument: (Document, String) -> Unit, model: XPulseViewModel)
// fun HeaderPill(label: String, icon: ImageVector, selected: Boolean, enabled: Boolean, onClick: () -> Unit)
// fun XDigestSheet(tickers: List<Ticker>, isZh: Boolean, onDismiss: () -> Unit, onApply: (List<XdigestScopeBody>) -> Unit)
// fun MiChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit)
// fun GroupHeader(group: XDigestGroup, isZh: Boolean, names: Set<String>, expanded: Boolean, onToggle: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit)
// fun XDigestHistoryScreen(title: String, onBack: () -> Unit, onOpenDocument: (Document, String) -> Unit)
// TickerRow
private fun historyDocuments(state: MutableState<List<Document>>): List<Document> = state.value

private fun historySelected(state: MutableState<Document?>): Document? = state.value

/**
 * These pulse readers take the read-only State type, so they accept read-only holders as well as
 * mutable ones.
 */
private fun pulseTitle(state: androidx.compose.runtime.State<String>): String = state.value

private fun pulseSubtitle(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun pulseRunning(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun pulseCount(state: androidx.compose.runtime.State<Int>): Int = state.value

private fun pulseLabel(state: androidx.compose.runtime.State<String>): String = state.value

private fun pulseTickers(state: androidx.compose.runtime.State<List<Ticker>>): List<Ticker> = state.value

/**
 * Setters only assign the value, so when a change takes effect depends on Compose's snapshot
 * system, not on this code.
 */
private fun setSheetText(state: MutableState<String>, value: String) {
  state.value = value
}

fun setSheetFilter(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * Writing through intValue stores a primitive Int in MutableIntState without boxing it.
 */
private fun setSheetIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
  state.intValue = value
}

/**
 * The holder keeps a read-only Set, so a caller changes the selection by passing a new set, for
 * example current + tag. Only this assignment notifies readers.
 */
private fun setSheetSelectedTags(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun setSheetTab(state: androidx.compose.runtime.MutableIntState, value: Int) {
  state.intValue = value
}

fun setSheetSearch(state: MutableState<String>, value: String) {
  state.value = value
}

fun setSheetGroup(state: MutableState<XDigestGroup?>, value: XDigestGroup?) {
  state.value = value
}

fun setSheetRename(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setSheetDraft(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setSheetPrompt(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * The setters for scroll and offset use floatValue for the same unboxed storage as the Int
 * setters.
 */
private fun setSheetScroll(state: androidx.compose.runtime.MutableFloatState, value: Float) {
  state.floatValue = value
}

private fun setSheetOffset(state: androidx.compose.runtime.MutableFloatState, value: Float) {
  state.floatValue = value
}

private fun setSheetTitle(state: MutableState<String?>, value: String?) {
  state.value = value
}

/**
 * The list is replaced as a whole, so a caller must pass a new list to change the shown documents.
 */
private fun setHistoryDocuments(state: MutableState<List<Document>>, value: List<Document>) {
  state.value = value
}

fun setHistorySelected(state: MutableState<Document?>, value: Document?) {
  state.value = value
}

/**
 * This public reader and the setter below are a pair over the same MutableIntState.
 */
fun historyIndex(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

fun setHistoryIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
  state.intValue = value
}

fun historyFlag(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * The opt-in stays inside this helper, so callers get long-press handling without annotating their
 * own code. Both handlers are required.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    this.combinedClickable(
        onClick = onClick,
        onLongClick = onLongClick,
    )

/**
 * Every parameter is passed to TickerRow in the order it is declared. tabs is typed List<*>, so
 * its element type is not checked here.
 */
@Composable
private fun TickerRowContent(
    ticker: Ticker,
    group: XDigestGroup?,
    tabs: List<*>,
    selected: Boolean,
    pinned: Boolean,
    digested: Boolean,
    progress: Float,
    failed: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onSelectTab: (Int) -> Unit,
    onRename: () -> Unit,
    onPin: () -> Unit,
    onMove: (XDigestGroup?) -> Unit,
    onGenerate: () -> Unit,
) {
  TickerRow(
      ticker,
      group,
      tabs,
      selected,
      pinned,
      digested,
      progress,
      failed,
      busy,
      onOpen,
      onSelectTab,
      onRename,
      onPin,
      onMove,
      onGenerate,
  )
}

@Composable
private fun GroupHeaderContent(
    group: XDigestGroup,
    isZh: Boolean,
    names: Set<String>,
    collapsed: Boolean,
    onToggle: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
  // The collapsed flag is inverted into GroupHeader's expanded parameter. For example, collapsed =
  // true gives expanded = false.
  GroupHeader(
      group,
      isZh,
      names,
      !collapsed,
      onToggle,
      onRename,
      onDelete,
  )
}

@Composable
private fun HeaderPillContent(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
  // busy is passed in HeaderPill's selected position and enabled in its enabled position. So busy
  // = true draws the pill as selected, whatever enabled is.
  HeaderPill(
      label,
      icon,
      busy,
      enabled,
      onClick,
  )
}

@Composable
private fun MiChipContent(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
  // The four arguments keep the order of MiChip's parameters.
  MiChip(
      label,
      selected,
      enabled,
      onClick,
  )
}

@Composable
private fun XDigestHistoryScreenContent(
    title: String,
    onBack: () -> Unit,
    onOpenDocument: (Document, String) -> Unit,
) {
  // All three arguments are passed on unchanged.
  XDigestHistoryScreen(
      title,
      onBack,
      onOpenDocument,
  )
}

@Composable
private fun XDigestSheetContent(
    tickers: List<Ticker>,
    isZh: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (List<XdigestScopeBody>) -> Unit,
) {
  // onConfirm is passed as XDigestSheet's onApply, so it receives the sheet's
  // List<XdigestScopeBody>.
  XDigestSheet(
      tickers,
      isZh,
      onDismiss,
      onConfirm,
  )
}

@Composable
private fun XPulseScreenContent(
    onNavigate: (String) -> Unit,
    onDocumentReady: (Document, String) -> Unit,
    viewModel: XPulseViewModel,
) {
  // onDocumentReady is passed as XPulseScreen's onOpenDocument, with its (Document, String)
  // arguments.
  XPulseScreen(
      onNavigate,
      onDocumentReady,
      viewModel,
  )
}
