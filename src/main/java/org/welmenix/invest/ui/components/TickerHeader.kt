/*
 * Draws the compact header of a ticker conversation: a badge with the symbol's first characters, a
 * block with the symbol, name and heat, and icon buttons to pin, share, download and clear the
 * conversation. Local Compose flags (pinned, pickerOpen, menuOpen, confirmClear) decide which
 * overlays appear. Clicks flip those flags and launch the work on the composable's coroutine scope
 * through small suspend wrappers that build an action object and invoke it. When a switch callback
 * is supplied, tapping the info block opens a bottom sheet listing the watchlist, and a pick
 * closes the sheet before being forwarded. Share, download and clear skip their work when
 * conversationId is null.
 */
package org.welmenix.invest.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.downloadConversationMd
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.accentSoft
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line

/**
 * 对话详情的紧凑单行头部。
 *
 * - [onSwitch] 非空时渲染一个标的切换入口，从 watchlist 标的中选择即回调 [onSwitch]。
 * - 收藏 / 分享 / 下载 MD / 更多菜单（清空对话）操作。
 */
@Composable
fun TickerHeader(
    ticker: Ticker,
    conversationId: String? = null,
    onSwitch: ((Ticker) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on ticker.id, so the flag is re-read from pinnedAt only when the id changes; a new
    // Ticker with the same id keeps the local value.
    var pinned by remember(ticker.id) { mutableStateOf(ticker.pinnedAt != null) }
    var pickerOpen by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            // A long symbol is cut to its first three characters (for example "AAPL" gives "AAP");
            // shorter symbols show whole.
            Text(
                ticker.displaySymbol.take(3),
                color = accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // 标的信息（可点击切换）
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .then(if (onSwitch != null) Modifier.clickable { pickerOpen = true } else Modifier),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    ticker.displaySymbol,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null or all-whitespace name yields null, so no secondary text is drawn.
                val name = ticker.name?.takeIf { it.isNotBlank() }
                if (name != null) {
                    Text(
                        name,
                        modifier = Modifier.padding(start = 6.dp),
                        color = ink3,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                // The chevron appears under the same condition that makes the column clickable, so
                // it only shows when switching actually works.
                if (onSwitch != null) {
                    Icon(
                        Icons.Filled.ExpandMore,
                        contentDescription = "切换标的",
                        modifier = Modifier.size(16.dp).padding(start = 2.dp),
                        tint = ink3,
                    )
                }
            }
            // Heat is printed through the string template as it is, with no formatting.
            Text("热度 ${ticker.heat}", color = ink3, fontSize = 10.sp, letterSpacing = 0.3.sp)
        }

        HeaderIcon(
            icon = if (pinned) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = "收藏",
            tint = if (pinned) accent else ink2,
        ) {
            // The new value is captured before the state write, so the coroutine receives the same
            // value the icon now shows; the star changes before the suspend call runs.
            val next = !pinned
            pinned = next
            scope.launch { pinTicker(ticker, next) }
        }
        // With no conversation id the tap does nothing; otherwise sharing runs in a coroutine.
        HeaderIcon(Icons.Filled.Share, contentDescription = "分享", tint = ink2) {
            conversationId?.let { id -> scope.launch { shareTicker(id, ctx, ticker) } }
        }
        // Download is called directly on the main thread, not launched, and uses the symbol plus a
        // suffix as the file name.
        HeaderIcon(Icons.Filled.Download, contentDescription = "下载", tint = ink2) {
            conversationId?.let { id ->
                downloadConversationMd(ctx, id, "${ticker.displaySymbol}-对话")
            }
        }

        // These flags are remembered inside the Row's content, so they live as long as this header
        // stays in composition.
        var menuOpen by remember { mutableStateOf(false) }
        var confirmClear by remember { mutableStateOf(false) }
        // The Box gives the DropdownMenu an anchor, so the menu opens at the three-dot icon.
        Box {
            HeaderIcon(Icons.Filled.MoreVert, contentDescription = "更多", tint = ink2) { menuOpen = true }
            // The only item closes the menu and raises the confirmation flag. Nothing is cleared
            // until the dialog is confirmed.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("清空对话", color = ink) },
                    onClick = {
                        menuOpen = false
                        confirmClear = true
                    },
                )
            }
        }
        // Confirming resets the flag first, so the dialog closes even when conversationId is null
        // and no clear is launched.
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmClear = false
                        conversationId?.let { id -> scope.launch { clearConversation(id, ctx) } }
                    }) { Text("清空", color = accent) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("取消", color = ink2) }
                },
                title = { Text("清空对话") },
                text = { Text("该对话的所有消息将被清空，且只可重新生成。") },
            )
        }
    }
    // The divider is a sibling of the Row, so the caller's layout decides where it goes; in a
    // Column it sits under the header.
    Box(Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(line))

    // onSwitch is checked again so it can be called as non-null inside onPick.
    if (pickerOpen && onSwitch != null) {
        TickerSwitchSheet(
            currentId = ticker.id,
            onPick = {
                pickerOpen = false
                onSwitch(it)
            },
            onDismiss = { pickerOpen = false },
        )
    }
}

/** 切换标的底部面板：列出 watchlist 标的，选中即切换。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TickerSwitchSheet(
    currentId: String,
    onPick: (Ticker) -> Unit,
    onDismiss: () -> Unit,
) {
    // The watchlist is collected only while the sheet is composed, starting from Async.Loading
    // until the first emission.
    val tickers by ServiceLocator.watchlist.observeWatchlist()
        .collectAsState(Async.Loading)
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = bg) {
        Text(
            "切换标的",
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        )
        // Any state other than Success, such as loading or an error, becomes an empty list, so the
        // sheet shows just its title.
        val list = (tickers as? Async.Success<List<Ticker>>)?.data ?: emptyList()
        LazyColumn(Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)) {
            // Rows are keyed by ticker id, which LazyColumn requires to be distinct.
            // TickerSwitchItem is built from the list, the pick callback and the current id, then
            // invoked with the item scope and index.
            items(list.size, key = { list[it].id }) { i ->
                TickerSwitchItem(list, onPick, currentId)(this, i)
            }
        }
    }
}

/**
 * A 32dp rounded touch target around a 17dp icon. Clip comes before clickable, so the ripple
 * follows the rounded corners.
 */
@Composable
private fun HeaderIcon(icon: ImageVector, contentDescription: String, tint: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(17.dp), tint = tint)
    }
}

/** 头部操作的协程体：收藏 / 分享对话 / 清空对话（见各 Action）。 */
private suspend fun CoroutineScope.pinTicker(ticker: Ticker, next: Boolean) = PinTickerAction(ticker, next)(this)
/**
 * Like the other two wrappers, it builds an action from its arguments and invokes it with the
 * calling coroutine scope as receiver.
 */
private suspend fun CoroutineScope.shareTicker(cid: String, ctx: Context, ticker: Ticker) =
    ShareConversationAction(cid, ctx, ticker)(this)
/**
 * Runs only after the dialog is confirmed and only with a non-null conversation id.
 */
private suspend fun CoroutineScope.clearConversation(cid: String, ctx: Context) = ClearConversationAction(cid, ctx)(this)
