/*
 * Holds one conversation's document list as a StateFlow that is fed only by the repository's
 * observeDocs flow and never set directly by the actions. Starting research or an earnings review,
 * toggling chat, deleting and uploading each call a service and, on success, call load(), which
 * asks the repository to refresh so observeDocs emits again. While any shown document is pending
 * or running, each emitted list schedules one more refresh five seconds later. Short messages go
 * to a single toast slot that the UI clears with consumeToast.
 */
package org.welmenix.invest.ui.docs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

/** 文档库：列表、上传、深度研究/季报点评、启用对话/删除。 */
class DocsViewModel(
    private val conversationId: String,
    /** 当前会话股票代码，非空才能发起季报点评 */
    private val symbol: String? = null,
) : ViewModel() {
    private val docs = ServiceLocator.docs
    private val research = ServiceLocator.research

    private val _state = MutableStateFlow<Async<List<Document>>>(Async.Loading)
    val state: StateFlow<Async<List<Document>>> = _state.asStateFlow()
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * True only when symbol has at least one non-whitespace character.
     */
    val canEarnings: Boolean get() = !symbol.isNullOrBlank()

    init {
        viewModelScope.launch {
            docs.observeDocs(conversationId).collect {
                _state.value = it
                // Only Success lists re-evaluate polling; Loading or error emissions leave any
                // scheduled refresh as it is.
                if (it is Async.Success) scheduleAutoRefresh(it.data)
            }
        }
    }

    fun load() {
        // The list state comes only from the observeDocs flow. A failed refresh emits nothing, so
        // while documents are in flight the next refresh is scheduled from the list shown.
        viewModelScope.launch {
            runCatching { docs.refreshDocs(conversationId) }
                .onFailure { (_state.value as? Async.Success)?.let { scheduleAutoRefresh(it.data) } }
        }
    }

    /** 研究/摘要进行中时延时刷新，文档完成（或失败）可见后停止。 */
    private var pollJob: Job? = null

    private fun scheduleAutoRefresh(list: List<Document>) {
        // An empty list, or one whose statuses are all other than these two strings, counts as
        // finished and stops polling.
        val inFlight = list.any { it.status == "pending" || it.status == "running" }
        if (!inFlight) {
            pollJob?.cancel()
            pollJob = null
            return
        }
        // If a refresh is already waiting, repeat emissions add no timer: two lists emitted within
        // five seconds still give one refresh.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            delay(5_000)
            load() // 刷新后 observeDocs 重新发射，仍有进行中的文档时再次安排刷新
        }
    }

    fun startResearch(topic: String, instructions: String?, template: String) {
        viewModelScope.launch {
            try {
                // A blank topic falls back to the symbol, or to a fixed label when there is no
                // symbol.
                research.startResearch(topic.ifBlank { symbol ?: "深度研究" }, conversationId, instructions, template)
                _toast.value = "已发起深度研究，生成约几分钟"
                load()
            } catch (e: Exception) {
                _toast.value = e.message ?: "发起失败"
            }
        }
    }

    fun startEarnings(compareBasis: String, instructions: String?) {
        // Without a symbol the call does nothing and shows no toast.
        val sym = symbol ?: return
        viewModelScope.launch {
            try {
                research.startEarnings(sym, conversationId, compareBasis, instructions)
                _toast.value = "已发起季报点评，生成约几分钟"
                load()
            } catch (e: Exception) {
                _toast.value = e.message ?: "发起失败"
            }
        }
    }

    fun toggleChat(doc: Document) {
        viewModelScope.launch {
            // The new value is the inverse of the flag on the passed snapshot.
            runCatching { docs.setChatEnabled(doc.id, !doc.chatEnabled) }
                .onSuccess { load() }
                .onFailure { _toast.value = it.message ?: "操作失败" }
        }
    }

    fun delete(doc: Document) {
        viewModelScope.launch {
            runCatching { docs.delete(doc.id) }
                .onSuccess { _toast.value = "已删除"; load() }
                .onFailure { _toast.value = it.message ?: "删除失败" }
        }
    }

    fun upload(fileName: String, mime: String, bytes: ByteArray) {
        viewModelScope.launch {
            // Any later toast replaces this one.
            _toast.value = "上传中…"
            runCatching { ServiceLocator.chat.uploadDocument(conversationId, bytes, fileName, mime) }
                .onSuccess { _toast.value = "已上传：${it.fileName ?: fileName}"; load() }
                .onFailure { _toast.value = it.message ?: "上传失败" }
        }
    }

    /**
     * Clearing lets the same text be shown again, since a StateFlow does not re-emit an equal
     * value.
     */
    fun consumeToast() { _toast.value = null }
}
