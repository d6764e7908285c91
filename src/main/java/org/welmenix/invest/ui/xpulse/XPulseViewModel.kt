/*
 * Backs a screen that starts xdigest collection runs for one conversation and tracks them until
 * they finish. On creation it collects the watchlist flow into tickers, fires one refresh, and
 * resolves the conversation id; a resolved id starts the pending-doc poller. startDigest needs
 * that id first and restarts the same poller after any successful start. The poller alone writes
 * generating and refreshKey, while note holds a one-shot message that consumeNote clears.
 */
package org.welmenix.invest.ui.xpulse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.XdigestScopeBody
import org.welmenix.invest.ui.Async

/** X 脉冲 页的数据入口。 */
class XPulseViewModel : ViewModel() {
    private val industry = ServiceLocator.industry
    private val research = ServiceLocator.research
    private val docs = ServiceLocator.docs
    private val watchlist = ServiceLocator.watchlist

    /**
     * Null until xConversationId succeeds; startDigest and the poller do nothing without it.
     */
    private val _cid = MutableStateFlow<String?>(null)
    val cid: StateFlow<String?> = _cid.asStateFlow()
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()
    private val _generating = MutableStateFlow(false)
    val generating: StateFlow<Boolean> = _generating.asStateFlow()
    /** xdigest 轮询期间及结束时 inc → 通知列表重拉 */
    private val _refreshKey = MutableStateFlow(0)
    val refreshKey: StateFlow<Int> = _refreshKey.asStateFlow()
    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note.asStateFlow()
    /** watchlist 各标的。 */
    private val _tickers = MutableStateFlow<List<Ticker>>(emptyList())
    val tickers: StateFlow<List<Ticker>> = _tickers.asStateFlow()

    /**
     * Holds the single poller; each start cancels the previous one, so at most one loop runs.
     */
    private var watchJob: Job? = null

    init {
        // 观察 watchlist 流取标的,并主动 refresh 一次(失败忽略)。
        viewModelScope.launch {
            // Non-Success emissions are ignored, so tickers keep the last successful list.
            watchlist.observeWatchlist().collect { a ->
                if (a is Async.Success) _tickers.value = a.data
            }
        }
        // Any refresh failure is swallowed; only the observed flow updates tickers.
        viewModelScope.launch { runCatching { watchlist.refreshWatchlist() } }
        resolveConv()
    }

    fun resolveConv() {
        // Cleared first so a retry hides the previous error while the new attempt runs.
        _loadError.value = null
        viewModelScope.launch {
            runCatching { industry.xConversationId() }
                .onSuccess { id -> _cid.value = id; startWatchingPending() }
                .onFailure { _loadError.value = it.message ?: "加载失败" }
        }
    }

    fun consumeNote() { _note.value = null }

    /** 逐个 scope 创建 xdigest 采集,遇到首个失败即停止;成功过至少一个则开始监听进度。 */
    fun startDigest(scopes: List<XdigestScopeBody>, zh: Boolean) {
        // Returns silently when the id is unresolved or no scopes are given, so no note is posted.
        val id = _cid.value ?: return
        if (scopes.isEmpty()) return
        viewModelScope.launch {
            var ok = 0
            var first: String? = null
            for (body in scopes) {
                // Scopes start one by one in list order; a failure stops the rest but leaves
                // earlier starts in place.
                val result = runCatching { research.startXdigest(body, id) }
                if (result.isFailure) {
                    first = result.exceptionOrNull()?.message ?: xt(zh, "x.failed")
                    break
                }
                ok++
            }
            // Example: with 3 scopes where the third fails, ok is 2 and the partial message gets
            // 2, 3 and the error; if the first fails, ok is 0 and only the error text is shown.
            _note.value = when {
                first == null && scopes.size > 1 ->
                    String.format(xt(zh, "x.startedN"), scopes.size)
                first == null -> xt(zh, "x.started")
                ok > 0 -> String.format(xt(zh, "x.startedPartial"), ok, scopes.size, first)
                else -> first
            }
            if (ok > 0) startWatchingPending()
        }
    }

    /** 扫描本对话的 docs:有 pending/running 的 xdigest 期间一直轮询(每 10s),期间 generating=true
     *  并递增 refreshKey;没有时停止,若曾在生成则复位 generating 并再递增一次 refreshKey。 */
    private fun startWatchingPending() {
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            while (true) {
                if (!isActive) return@launch
                val c = _cid.value ?: return@launch
                // A failed list call counts as no docs, which ends polling as if nothing were
                // pending.
                val convDocs = runCatching { docs.list(c) }.getOrDefault(emptyList())
                val pending = convDocs.any {
                    it.template == "xdigest" && (it.status == "pending" || it.status == "running")
                }
                if (!pending) break
                if (!_generating.value) _generating.value = true
                _refreshKey.value = _refreshKey.value + 1
                // delay is cancellable, so cancelling watchJob ends this loop here.
                delay(10_000)
            }
            // Only a loop that saw pending work resets generating and makes the final refreshKey
            // bump; an immediate break changes nothing.
            if (_generating.value) {
                _generating.value = false
                _refreshKey.value = _refreshKey.value + 1
            }
        }
    }
}
