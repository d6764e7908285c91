/*
 * Runs one chat screen: it shows cached messages, sends a question as a server task, and polls
 * that task while a typewriter loop reveals the answer bit by bit. send() adds temporary user and
 * assistant bubbles, saves a draft once the task id returns, then starts the typewriter and
 * polling jobs. Polling raises target, the typewriter moves shown toward it, and every change goes
 * through setAsstText into _messages. The done, failed, stop and give-up paths all end busy, and
 * done, failed and stop also clear the draft. The draft lets init resume an unfinished task after
 * a restart, and busy blocks cache emissions from replacing the live list.
 */
package org.welmenix.invest.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.ceil
import org.welmenix.invest.data.ChatDraft
import org.welmenix.invest.data.ChatMessage
import org.welmenix.invest.data.ChatPollResponse
import org.welmenix.invest.data.ServiceLocator

/**
 * 聊天页 ViewModel。
 *
 * 关键不变量：
 *   - **本地草稿链**：send 成功即 save(taskId...)；轮询拿到更长文本就 updatePartial；
 *     收口清草稿。App 被杀/崩溃后下次启动从草稿接上。
 *   - **自动轮询接上**：启动若有草稿 → 恢复显示（缓存 messages + 用户气泡 + partial）
 *     → 继续轮询任务并打字机（2s 一次，连续 ≥8 次失败才放弃）。
 *   - **本地建 assistant 气泡**：发送时先在本地插入 assistant 占位气泡。
 *   - **收口**：done → reconcile 真 id，真回复写本地缓存 → 清草稿 → refresh。
 */
class ChatViewModel(
    private val conversationId: String,
    private val documentId: String? = null,
) : ViewModel() {

    private val repo = ServiceLocator.chat
    private val draftStore = ServiceLocator.chatDraft
    /**
     * Every cache read, cache observation, cache append and draft operation in this class uses
     * this one key; only the history refresh calls take the raw ids.
     */
    private val scopeKey = repo.scopeKey(conversationId, documentId)

    private val _messages = MutableStateFlow<List<UiMessage>>(emptyList())
    val messages: StateFlow<List<UiMessage>> = _messages.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    /**
     * Set only by the stall watch; cleared by send, resetGrowth and any change in displayed text
     * length.
     */
    private val _stalled = MutableStateFlow(false)
    val stalled: StateFlow<Boolean> = _stalled.asStateFlow()

    /** 待发送的已上传附件 —— 发送时把就绪的 docId 一并提交后清空。 */
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments: StateFlow<List<PendingAttachment>> = _attachments.asStateFlow()

    /** 上传选定的文件：立即入附件条（上传中），上传完成填 docId，失败标 error。 */
    fun uploadAttachment(localId: String, fileName: String, mime: String, bytes: ByteArray) {
        // The entry starts as uploading, so send() and retry() refuse until this upload resolves
        // one way or the other.
        _attachments.update { it + PendingAttachment(localId, fileName, true) }
        viewModelScope.launch {
            // If the entry was removed while uploading, neither map finds a match and the result
            // is dropped.
            runCatching { repo.uploadDocument(conversationId, bytes, fileName, mime) }
                .onSuccess { doc ->
                    _attachments.update {
                        it.map { a -> if (a.localId == localId) a.copy(uploading = false, docId = doc.id) else a }
                    }
                }
                .onFailure { e ->
                    _attachments.update {
                        it.map { a -> if (a.localId == localId) a.copy(uploading = false, error = e.message ?: "上传失败") else a }
                    }
                }
        }
    }

    fun removeAttachment(localId: String) {
        _attachments.update { it.filterNot { a -> a.localId == localId } }
    }

    /** 清空当前会话；成功后清空本地消息列表，结果回调 onDone。 */
    fun clearConversation(onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val ok = runCatching { repo.clearConversation(conversationId) }.isSuccess
            // On failure the list is left as it was and onDone gets false.
            if (ok) _messages.value = emptyList()
            onDone(ok)
        }
    }

    /** 分享单条回答：临时 id（a-/u-）不分享，成功后把 token 交给调用方。 */
    fun shareMessage(messageId: String, onToken: (String) -> Unit) {
        if (messageId.isBlank() || messageId.startsWith("a-") || messageId.startsWith("u-")) return
        viewModelScope.launch {
            runCatching { repo.shareMessage(messageId) }.onSuccess { onToken(it.token) }
        }
    }

    private var target = ""        // 服务端真实文本（轮询拿到更长文本时刷新）
    private var shown = 0          // 已显示字符数（打字机推进）
    /**
     * The last question, kept for retry(); a failed send leaves it set, and retry() empties it
     * before sending again.
     */
    private var lastSent = ""
    /**
     * The bubble that the typewriter and the done path write to; send and resumeDraft set it, and
     * reconcileId swaps it for the real id.
     */
    private var asstId: String? = null
    private var taskId: String? = null
    /**
     * Keeps temporary ids apart when two are made in the same millisecond.
     */
    private var seq = 0L

    // 空内容停滞检测：最近一次真文本变化时间。超阈值=疑似挂死显浮层。
    private var growthAt = 0L
    /**
     * Starting at -1 means the first setAsstText call of any length, even empty, counts as growth.
     */
    private var growthLen = -1

    private var typeJob: Job? = null
    private var pollJob: Job? = null

    init {
        val draft = draftStore.get(scopeKey)
        if (draft != null) {
            _busy.value = true // 抢在首帧前置忙，避免一闪即逝
        }
        // 1) 缓存优先秒显（只在不忙时推送——发送拍下快照期间不被覆盖清空）
        viewModelScope.launch {
            repo.observeMessages(scopeKey).collectLatest { list ->
                if (!_busy.value) {
                    _messages.value = list.map { UiMessage(it.id, it.role, it.content) }
                }
            }
        }
        if (draft != null) {
            resumeDraft(draft) // 不读服务端
        } else {
            loadHistory()
        }
        startStallWatch()
    }

    /** 静默刷新历史（最佳努力，拉不到保留缓存）。进入页面/收口后调。 */
    fun loadHistory() {
        viewModelScope.launch {
            runCatching {
                if (documentId != null) repo.refreshReportQa(documentId)
                else repo.refreshHistory(conversationId)
            }
        }
    }

    /** 启动把上次进行中的草稿恢复显示并接着轮询。 */
    private fun resumeDraft(d: ChatDraft) {
        lastSent = d.userText
        asstId = d.asstId
        taskId = d.taskId
        viewModelScope.launch {
            // A failed cache read falls back to an empty history, so the restored user and
            // assistant bubbles still show.
            val cached = runCatching { repo.cachedMessages(scopeKey) }.getOrDefault(emptyList())
            _messages.value = cached.map { UiMessage(it.id, it.role, it.content) } +
                UiMessage(d.userId, "user", d.userText) +
                UiMessage(d.asstId, "assistant", d.partial)
            target = d.partial
            // Starting shown at the partial's length keeps restored text from being typed out
            // again; the typewriter moves only once polling returns longer text.
            shown = d.partial.length
            resetGrowth()
            startTypewriter()
            startPolling(d.taskId)
        }
    }

    fun send(text: String) {
        val content = text.trim()
        if (content.isEmpty() || _busy.value) return
        if (_attachments.value.any { it.uploading }) return // 有上传中的附件先别发
        // Attachments whose upload failed have no docId, so they leave here with the cleared list
        // and are never sent.
        val docIds = _attachments.value.mapNotNull { it.docId }
        _attachments.value = emptyList()
        lastSent = content
        _error.value = null
        _busy.value = true
        _reconnecting.value = false
        _stalled.value = false
        val tempUserId = "u-${nextId()}"
        val tempAsstId = "a-${nextId()}"
        asstId = tempAsstId
        // The assistant bubble starts empty, and the typewriter fills it only after the task id
        // returns.
        _messages.update { it + UiMessage(tempUserId, "user", content) + UiMessage(tempAsstId, "assistant", "") }

        viewModelScope.launch {
            val id = try {
                repo.send(conversationId, content, documentId, docIds)
            } catch (e: Exception) {
                _busy.value = false
                _error.value = e.message ?: "发送失败"
                // Only the assistant bubble is removed; the user bubble stays last, where retry()
                // finds it and drops it.
                _messages.update { it.filterNot { m -> m.id == tempAsstId } }
                return@launch
            }
            // Stopped (and maybe sent again) before the task id came back: stop this task as stop() would.
            if (asstId != tempAsstId || !_busy.value) { runCatching { repo.stop(id) }; return@launch }
            taskId = id
            target = ""
            shown = 0
            // The draft is saved before polling starts, so a kill at any later point resumes this
            // task on the next launch.
            draftStore.save(scopeKey, ChatDraft(id, tempUserId, content, tempAsstId, ""))
            resetGrowth()
            startTypewriter()
            startPolling(id)
        }
    }

    fun retry() {
        // send() refuses while an attachment uploads, and would then lose lastSent.
        if (lastSent.isEmpty() || _busy.value || _attachments.value.any { it.uploading }) return
        val t = lastSent
        lastSent = ""
        // A failed question's own (temporary) bubble is left last; send() adds it again.
        _messages.update { l -> if (l.lastOrNull()?.id?.startsWith("u-") == true) l.dropLast(1) else l }
        send(t)
    }

    /** 用户点「停止」时：切 _busy，落盘当前已显示内容 + 清草稿，最后后台通知后端（忽略结果）。 */
    fun stop() {
        val id = taskId
        taskId = null
        stopStreaming()
        _busy.value = false
        // Cuts target to what was on screen, so the saved answer matches what the user saw: with
        // 100 received and 40 shown, 40 characters are kept.
        target = target.substring(0, minOf(shown, target.length))
        // This must come before draftStore.clear, because persistCompleted reads the draft and
        // does nothing without it.
        persistCompleted(target)
        draftStore.clear(scopeKey)
        viewModelScope.launch {
            id ?: return@launch
            runCatching { repo.stop(id) }
        }
    }

    // ── 打字机：每 35ms 一帧，积压越多步长越大 ──
    private fun startTypewriter() {
        typeJob?.cancel()
        val id = asstId ?: return
        typeJob = viewModelScope.launch {
            while (isActive) {
                delay(TYPE_MS)
                if (shown < target.length) {
                    val backlog = target.length - shown
                    // Step is one fortieth of the backlog, with a floor of 2: a backlog of 200
                    // moves 5 per 35 ms frame, and a backlog of 10 moves 2.
                    val step = maxOf(2, ceil(backlog / 40.0).toInt())
                    shown = minOf(target.length, shown + step)
                    setAsstText(id, target.substring(0, shown))
                }
            }
        }
    }

    // ── 轮询任务状态，断线接得上 ──
    private fun startPolling(id: String) {
        pollJob?.cancel()
        // Counts consecutive failures for this polling run only; any successful poll resets it to
        // zero.
        var failCount = 0
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_MS)
                val t: ChatPollResponse = try {
                    repo.poll(id)
                } catch (e: Exception) {
                    failCount++
                    if (failCount >= 2) _reconnecting.value = true
                    if (failCount >= MAX_POLL_FAILS) {
                        stopStreaming()
                        _busy.value = false
                        _reconnecting.value = false
                        _error.value = "与服务器连接中断，请点「重试」。"
                        // The draft is kept here, so the next launch resumes polling this task.
                        return@launch // 草稿保留
                    }
                    continue
                }
                failCount = 0
                if (_reconnecting.value) _reconnecting.value = false
                // Shorter or equal texts are ignored, so target and the saved partial never
                // shrink.
                if (t.text.length > target.length) {
                    target = t.text
                    draftStore.updatePartial(scopeKey, t.text)
                }
                when (t.status) {
                    "done" -> {
                        stopStreaming()
                        _busy.value = false
                        // An empty final text falls back to the text received so far.
                        val full = t.text.ifEmpty { target }
                        asstId?.let { curId ->
                            shown = full.length
                            setAsstText(curId, full)
                            t.messageId?.let { reconcileId(curId, it) }
                        }
                        // reconcileId has already run, so asstId, and so the cached assistant
                        // entry, carries the real id when the server sent one.
                        val persisted = persistCompleted(full)
                        draftStore.clear(scopeKey)
                        // After the cache write: history replaced first would get the temporary
                        // question appended beside the real one.
                        viewModelScope.launch { persisted?.join(); loadHistory() } // 最佳努力
                        return@launch
                    }
                    "failed" -> {
                        stopStreaming()
                        _busy.value = false
                        _error.value = t.error ?: "回答失败"
                        draftStore.clear(scopeKey)
                        // The assistant bubble is removed only if no text ever arrived; any
                        // partial answer stays visible next to the error.
                        if (t.text.isEmpty() && target.isEmpty()) {
                            val failedId = asstId
                            _messages.update { it.filterNot { m -> m.id == failedId } }
                        }
                        return@launch
                    }
                }
            }
        }
    }

    // ── 停滞检测：每秒检查，超过 4000ms 没真文本变化就显浮层（已显内容不动）──
    private fun startStallWatch() {
        viewModelScope.launch {
            while (isActive) {
                delay(1000L)
                // growthAt changes only when the displayed length changes, so a busy reply with no
                // new text for over 4 s turns this on, at a one-second granularity.
                if (_busy.value && System.currentTimeMillis() - growthAt > STALL_MS) _stalled.value = true
            }
        }
    }

    private fun setAsstText(id: String, text: String) {
        // Growth is measured on the displayed text, so typewriter frames count as progress even
        // when polling brings nothing new.
        if (text.length != growthLen) {
            growthLen = text.length
            growthAt = System.currentTimeMillis()
            _stalled.value = false
        }
        _messages.update { list -> list.map { if (it.id == id) it.copy(text = text) else it } }
    }

    /** 临时占位 id 原地换成 DB 真实 id。 */
    private fun reconcileId(tempId: String, realId: String) {
        // An empty or identical real id leaves the list and asstId unchanged.
        if (realId.isEmpty() || tempId == realId) return
        _messages.update { list -> list.map { if (it.id == tempId) it.copy(id = realId) else it } }
        if (asstId == tempId) asstId = realId
    }

    /** 收口把真回复写入本地缓存（下次启动秒显含刚才那轮）；无草稿则跳过。 */
    private fun persistCompleted(fullAsstText: String): Job? {
        // With no draft, for example a stop before the task id returned, nothing is cached and
        // callers get null.
        val d = draftStore.get(scopeKey) ?: return null
        // Prefers the current, possibly reconciled, id over the temporary id saved in the draft.
        val tempAsst = asstId ?: d.asstId
        return viewModelScope.launch {
            runCatching {
                repo.appendCompleted(
                    scopeKey, listOf(
                        ChatMessage(d.userId, "user", d.userText, null),
                        ChatMessage(tempAsst, "assistant", fullAsstText, null),
                    )
                )
            }
        }
    }

    private fun resetGrowth() {
        growthLen = -1
        growthAt = System.currentTimeMillis()
        _stalled.value = false
    }

    private fun stopStreaming() {
        pollJob?.cancel(); pollJob = null
        typeJob?.cancel(); typeJob = null
    }

    /**
     * Produces ids such as "<millis>-0", "<millis>-1"; send adds the u- or a- prefix that
     * shareMessage refuses.
     */
    private fun nextId(): String = "${System.currentTimeMillis()}-${seq++}"

    private companion object {
        const val TYPE_MS = 35L            // 打字机帧间隔
        const val POLL_MS = 2000L          // 轮询 2s
        const val MAX_POLL_FAILS = 8       // 连续失败 8 次（~16s）才放弃
        const val STALL_MS = 4000L         // 超过 4s 无真文本变化 → 显浮层
    }
}
