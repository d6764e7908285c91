/*
 * Backs the account screen by exposing each piece of UI state as a read-only StateFlow over a
 * private MutableStateFlow, written from coroutines in viewModelScope. Balance arrives by
 * collecting the repository's observable stream, so load only triggers a refresh. Each action runs
 * in its own coroutine inside runCatching, so exceptions never escape the scope; some failures are
 * surfaced through error flows, others are dropped. One-shot signals such as cacheCleared and the
 * error messages stay set until the UI calls the matching consume or clear method.
 */
package org.welmenix.invest.ui.account

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.BalanceResponse
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.UpdateInfo
import org.welmenix.invest.data.UpdateManager
import org.welmenix.invest.ui.Async

/** 「我的」页：balance 状态、刷新、ack_discount、checkout URL、推送偏好、注销、清缓存与 OTA 更新。 */
class AccountViewModel : ViewModel() {

    private val repo = ServiceLocator.docs

    /**
     * Stays Loading until observeBalance emits its first value.
     */
    private val _state = MutableStateFlow<Async<BalanceResponse>>(Async.Loading)
    val state = _state.asStateFlow()

    // OTA 更新信息：无更新或检查失败时为 null。
    private val _update = MutableStateFlow<UpdateInfo?>(null)
    val update: StateFlow<UpdateInfo?> = _update.asStateFlow()

    // 下载安装进行中：开始时置 true，结束时不论成败复位。
    private val _updating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = _updating.asStateFlow()
    // 下载进度，未在下载时为 null
    private val _updateProgress = MutableStateFlow<Float?>(null)
    val updateProgress: StateFlow<Float?> = _updateProgress.asStateFlow()

    // 手动检查更新的瞬态；检查结束后再延迟 300ms 复位，给 UI 即时反馈。
    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /** 最近一次成功拿到 balance 的时间。 */
    private val _updatedAt = MutableStateFlow<Long?>(null)
    val updatedAt: StateFlow<Long?> = _updatedAt.asStateFlow()

    /** 清理缓存完成后置 true，由 UI 处理后经 consumeCacheCleared 复位。 */
    private val _cacheCleared = MutableStateFlow(false)
    val cacheCleared: StateFlow<Boolean> = _cacheCleared.asStateFlow()

    init {
        viewModelScope.launch {
            // 订阅 balance：库里有新数据时自动收到
            repo.observeBalance().collect {
                // Every emission replaces the state, but updatedAt changes only on Success, so it
                // keeps the last good time while a later emission is not a success.
                _state.value = it
                // 成功时记下拿到这份 balance 的时刻
                if (it is Async.Success) _updatedAt.value = repo.balanceFetchedAt()
            }
        }
        // 静默检查一次 OTA
        checkUpdate()
    }

    /** 重新拉取 balance，失败忽略。 */
    fun load() {
        // The refresh result is discarded; state changes only if observeBalance emits afterwards.
        viewModelScope.launch { runCatching { repo.refreshBalance() } }
    }

    /** 确认折扣提示，失败忽略。 */
    fun ackDiscount() {
        viewModelScope.launch { runCatching { repo.ackDiscount() } }
    }

    /** 发起支付：拿 checkout URL 交给 onUrl；失败时写入 checkoutError。 */
    fun createCheckout(variantId: String, onUrl: (String) -> Unit) {
        // The guard reads the flag before launching, and with viewModelScope's immediate main
        // dispatcher the flag is set before launch returns when called from the main thread.
        if (_checkoutLoading.value != null) return   // 正在创建中 → 防连点重复下单
        viewModelScope.launch {
            _checkoutLoading.value = variantId
            _checkoutError.value = null              // 清掉上一次的错误
            runCatching { repo.createCheckout(variantId) }
                .onSuccess(onUrl)
                .onFailure { _checkoutError.value = it.message ?: "创建支付链接失败，请重试" }
            // Runs after both outcomes because runCatching absorbs the exception; onUrl is invoked
            // before this, while checkoutLoading still holds the id.
            _checkoutLoading.value = null
        }
    }

    // 正在创建 checkout 的 variantId（非 null 期间不再发起）；
    // 失败 message（非 null 时由 UI 提示，clearCheckoutError 清除）。
    private val _checkoutLoading = MutableStateFlow<String?>(null)
    val checkoutLoading: StateFlow<String?> = _checkoutLoading.asStateFlow()
    private val _checkoutError = MutableStateFlow<String?>(null)
    val checkoutError: StateFlow<String?> = _checkoutError.asStateFlow()

    /** 清除 checkout 错误。 */
    fun clearCheckoutError() { _checkoutError.value = null }

    // 精选推送偏好：默认开，读取失败时保持默认。
    private val _digestFeed = MutableStateFlow(true)
    val digestFeed: StateFlow<Boolean> = _digestFeed.asStateFlow()
    // 设置失败提示：非 null 时由 UI 展示，consumeDigestFeedError 清除
    private val _digestFeedError = MutableStateFlow<String?>(null)
    val digestFeedError: StateFlow<String?> = _digestFeedError.asStateFlow()
    init {
        // If the read throws, the default true is kept.
        viewModelScope.launch { runCatching { repo.digestFeedPref() }.onSuccess { _digestFeed.value = it } }
    }
    /** 开关：**乐观更新**后在后台保存；失败回滚并设置错误提示，成功不通知。 */
    fun setDigestFeed(on: Boolean) {
        // Captured before the optimistic write so a failed save can restore it, e.g. toggling
        // true→false shows false at once and reverts to true with a message if setDigestFeed
        // throws.
        val prev = _digestFeed.value
        _digestFeed.value = on
        viewModelScope.launch {
            runCatching { repo.setDigestFeed(on) }
                .onFailure { _digestFeed.value = prev; _digestFeedError.value = "设置失败，请重试" }
        }
    }
    /** 清除设置失败提示。 */
    fun consumeDigestFeedError() { _digestFeedError.value = null }

    // 账号注销进行中（防连点 + UI 态）
    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    /** 清理本地缓存，结束后（不论成败）置 cacheCleared。 */
    fun clearCache() {
        viewModelScope.launch {
            runCatching { repo.clearLocalCache() }
            // Set even when clearing threw, since the runCatching result is ignored.
            _cacheCleared.value = true
        }
    }
    /** UI 处理完清理提示后复位标志。 */
    fun consumeCacheCleared() { _cacheCleared.value = false }

    /** 账号注销：成功后回调 onDone，失败忽略。 */
    fun deleteAccount(onDone: () -> Unit) {
        // Ignores taps while a deletion coroutine is running.
        if (_deleting.value) return
        viewModelScope.launch {
            _deleting.value = true
            runCatching { ServiceLocator.auth.deleteAccount() }
                .onSuccess { onDone() }
            // Reset after both outcomes; onDone, if called, runs first.
            _deleting.value = false
        }
    }

    // ── OTA 更新 ──
    /** 检查更新；manual 时经 checking 给出检查中的状态。 */
    fun checkUpdate(manual: Boolean = false) {
        viewModelScope.launch {
            if (manual) _checking.value = true
            val r = runCatching { UpdateManager.check() }
            // 检查失败 → null
            _update.value = r.getOrNull()
            // The silent check from init never touches checking.
            if (manual) { delay(300); _checking.value = false }
        }
    }

    fun startUpdate(context: Context) {
        // Without update info, returns without launching anything.
        val info = _update.value ?: return
        viewModelScope.launch {
            _updating.value = true
            _updateProgress.value = 0f
            runCatching {
                UpdateManager.downloadAndInstall(context, info) { pct -> _updateProgress.value = pct }
            }
            // Both flags reset whether the download succeeded or threw; failures are not reported.
            _updating.value = false
            _updateProgress.value = null
        }
    }

}
