package org.welmenix.invest.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Paperclip
import com.composables.icons.lucide.Send
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.X
import kotlinx.coroutines.launch
import org.welmenix.invest.ui.components.MarkdownText
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.accentSoft
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line
import org.welmenix.invest.ui.theme.newsreader

/** 消息列表前的固定行数（头部行）。 */
private const val LEADING = 1

/**
 * 一个会话的对话区：消息列表（头部 · 气泡 · 错误/状态行）+ 附件条 + 输入栏。
 *
 * - [title] / [tickerName] / [welcomeName] 依次取第一个非空者作头部与空态文案里的名称。
 * - [reloadKey] 变化时静默重拉历史（X 动态生成完成后）。
 * - 回答里的 `aya-doc://<id>` 链接交给 [onOpenDocument]。
 */
@Composable
fun ChatView(
    conversationId: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    tickerName: String? = null,
    welcomeName: String? = null,
    reloadKey: Int = 0,
    onOpenDocument: (String) -> Unit = {},
) {
    // Keyed on the conversation, so switching tickers gets its own ViewModel (and its own draft).
    val vm: ChatViewModel = viewModel(
        key = "chat:$conversationId",
        factory = viewModelFactory { initializer { ChatViewModel(conversationId) } },
    )
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val messagesState = vm.messages.collectAsStateWithLifecycle()
    val messages = messagesState.value
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val reconnecting by vm.reconnecting.collectAsStateWithLifecycle()
    val stalled by vm.stalled.collectAsStateWithLifecycle()
    val attachments by vm.attachments.collectAsStateWithLifecycle()
    val showClearConfirm = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    var input by rememberSaveable(conversationId) { mutableStateOf("") }
    val name = title ?: tickerName ?: welcomeName

    // The ViewModel loads history in init, so only a bumped key reloads.
    LaunchedEffect(reloadKey) { if (reloadKey != 0) vm.loadHistory() }
    // 条数变化（发送、历史到达）后滚到最新。
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) scrollToLatest(listState, LEADING, messagesState)
    }

    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { resolveMeta(ctx, uri) }
                .onSuccess { vm.uploadAttachment(it.localId, it.name, it.mime, it.bytes) }
                .onFailure { Toast.makeText(ctx, "读取文件失败", Toast.LENGTH_SHORT).show() }
        }
    }

    Column(modifier.background(bg)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(key = "header") { with(ChatViewHeader(name ?: "对话", messagesState)) { invoke() } }
                val rows = ChatItemContent(messages, vm, ctx, onOpenDocument, showClearConfirm)
                items(
                    messages.size,
                    key = ItemKeyLookup({ (it as UiMessage).id }, messages),
                    contentType = ChatItemContentType(NullContentType, messages),
                ) { i -> rows(this, i) }
                error?.let { msg -> item(key = "error") { with(ErrorRowItem(msg, vm)) { invoke() } } }
                item(key = "tail") {
                    with(ChatViewItemWrapper {
                        ChatStatus(messages.isEmpty() && !busy, name, reconnecting, busy && stalled)
                    }) { invoke() }
                }
            }
            // While the list can still scroll down, a small button jumps back to the newest message.
            if (listState.canScrollForward) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(bgElev)
                        .clickable { scope.launch { scrollToLatest(listState, LEADING, messagesState) } },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Lucide.ArrowDown, contentDescription = "回到最新", tint = ink2, modifier = Modifier.size(16.dp))
                }
            }
        }

        if (attachments.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(attachments, key = { it.localId }) { a -> AttachmentChip(a) { vm.removeAttachment(a.localId) } }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatIcon(Lucide.Paperclip, "附件", ink2) { pickFile.launch("*/*") }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                placeholder = { Text("输入你的问题…", color = ink3) },
                maxLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accent, unfocusedBorderColor = line,
                    focusedContainerColor = bgElev, unfocusedContainerColor = bgElev,
                ),
            )
            if (busy) {
                ChatIcon(Lucide.Square, "停止", danger) { vm.stop() }
            } else {
                // Blank input, or an attachment still uploading, keeps the send button inert.
                val canSend = input.isNotBlank() && attachments.none { it.uploading }
                ChatIcon(Lucide.Send, "发送", if (canSend) accent else ink3, enabled = canSend) {
                    vm.send(input)
                    input = ""
                }
            }
        }
    }

    if (showClearConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm.value = false
                    vm.clearConversation { ok ->
                        Toast.makeText(ctx, if (ok) "已清空" else "清空失败", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("清空", color = accent) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm.value = false }) { Text("取消", color = ink2) }
            },
            title = { Text("清空对话") },
            text = { Text("该对话的所有消息将被清空，且只可重新生成。") },
        )
    }
}

/** 列表末行：空态欢迎语、重连 / 停滞提示；都没有时只留底部空白。 */
@Composable
private fun ChatStatus(empty: Boolean, name: String?, reconnecting: Boolean, stalled: Boolean) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        if (empty) {
            Text(
                if (name != null) "关于「$name」，想了解什么？" else "想了解什么？随时问我。",
                color = ink2, fontFamily = newsreader, fontSize = 18.sp,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
        if (reconnecting) Text("网络不稳，正在重连…", color = ink3, fontSize = 12.sp)
        if (stalled) Text("仍在生成，请稍候…", color = ink3, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * 一条消息。用户消息靠右成气泡；助手消息按 Markdown 渲染，下面一行「复制」与（[onShare] 非空时）「分享」。
 * 长按弹出菜单（复制 / 清空对话）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: UiMessage,
    onShare: (() -> Unit)?,
    onOpenDoc: (String) -> Unit,
    onClear: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    val menuShown = remember { mutableStateOf(false) }
    val user = message.role == "user"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .then(if (user) Modifier.widthIn(max = 300.dp) else Modifier.fillMaxWidth())
                .clip(RoundedCornerShape(14.dp))
                .combinedClickable(onClick = {}, onLongClick = { menuShown.value = true })
                .then(if (user) Modifier.background(accentSoft).padding(horizontal = 12.dp, vertical = 9.dp) else Modifier),
        ) {
            when {
                user -> Text(message.text, color = ink, fontSize = 15.sp)
                // An empty assistant bubble is the placeholder of a reply that has not started yet.
                message.text.isEmpty() -> Text("思考中…", color = ink3, fontSize = 14.sp)
                else -> {
                    MarkdownText(message.text, color = ink, fontSize = 15.sp, onDocClick = onOpenDoc)
                    Row(Modifier.padding(top = 4.dp)) {
                        ChatIcon(Lucide.Copy, copyLabel(), ink3) { copyText(ctx, message) }
                        if (onShare != null) ChatIcon(Lucide.Share2, "分享", ink3, onClick = onShare)
                    }
                }
            }
        }
        DropdownMenu(expanded = menuShown.value, onDismissRequest = { menuShown.value = false }) {
            with(MessageMenuContent(ctx, message, onClear, menuShown)) { invoke() }
        }
    }
}

/** 发送或轮询失败时的一行：错误文案 +「重试」。 */
@Composable
internal fun ErrorRow(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("重试", color = accent) }
    }
}

/** 待发送附件：文件名 + 上传状态，点 × 移除。 */
@Composable
private fun AttachmentChip(a: PendingAttachment, onRemove: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(bgElev).padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(a.fileName, color = ink, fontSize = 12.sp, maxLines = 1, modifier = Modifier.widthIn(max = 160.dp))
        val status = when {
            a.uploading -> "上传中…"
            a.error != null -> a.error
            else -> null
        }
        if (status != null) {
            Text(status, color = if (a.error != null) danger else ink3, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
        }
        ChatIcon(Lucide.X, "移除附件", ink3, onClick = onRemove)
    }
}

/** 32dp 的图标按钮；contentDescription 即其名称。 */
@Composable
private fun ChatIcon(icon: ImageVector, label: String, tint: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(18.dp))
    }
}

internal fun copyLabel() = "复制"

internal fun clearLabel() = "清空对话"

/** 把消息正文放进剪贴板。 */
internal fun copyText(context: Context, message: UiMessage) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Aya", message.text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}
