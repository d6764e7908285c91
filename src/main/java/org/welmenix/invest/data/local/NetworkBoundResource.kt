package org.welmenix.invest.data.local

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ApiException
import org.welmenix.invest.ui.Async

/**
 * 离线优先的网络-缓存绑定资源。
 *
 * 把一次请求统一成同一条数据流：
 *   1. 先订阅 cache 发出缓存；
 *   2. 若 [shouldFetch] 为真，则发起 [fetch] 写入缓存
 *      （[fetch] 写库后，订阅中的 cache Flow 再发一次，Loading 被替换为真实数据；
 *      空列表不改动任何行、缓存不会再发，所以成功后由这里发出）；
 *   3. 网络失败且缓存之前没有数据 → 发出 [Async.Error]（[ApiException] 的消息，否则默认中文消息）；
 *   4. 网络失败但缓存之前有数据 → 静默，继续展示缓存；
 *   5. 缓存空且之前没有数据 → 发出 [Async.Loading]；不需要请求时，空列表即结果。
 */
fun <T> networkBoundResource(
    cache: Flow<T>,
    isEmpty: (T) -> Boolean,
    shouldFetch: suspend () -> Boolean = { true },
    fetch: suspend () -> Unit,
): Flow<Async<T>> = channelFlow {
    // 两个协程共同读写该标志
    val hadData = AtomicBoolean(false)
    // 订阅缓存，用本地 Job 包住以便收尾取消
    val collectJob = launch {
        // Each check and its send happen under one lock, so a late Loading can't follow a result.
        cache.collect { value -> synchronized(hadData) {
            if (!isEmpty(value)) {
                // Set before sending, so a fetch failure after the first non-empty value stays
                // silent.
                hadData.set(true)
                trySend(Async.Success(value))
            } else if (!hadData.get()) {
                trySend(Async.Loading)
            } else if (value != null) {
                // A list emptied after data (its last item removed) is a real empty result; a
                // single row that goes missing stays silent.
                trySend(Async.Success(value))
            }
        } }
    }
    launch {
        if (shouldFetch()) {
            try {
                fetch()
                val value = cache.first()
                synchronized(hadData) { if (!hadData.getAndSet(true)) trySend(Async.Success(value)) }
            } catch (e: Exception) {
                // Reported only while the cache holds no data, shown or not yet read; otherwise the
                // cached data stays shown.
                if (!hadData.get() && isEmpty(cache.first())) trySend(Async.Error((e as? ApiException)?.message ?: "网络异常，请下拉重试"))
            }
        } else {
            // An empty list that needs no fetch is the result; a missing row stays loading.
            val value = cache.first()
            synchronized(hadData) { if (value != null && isEmpty(value) && !hadData.getAndSet(true)) trySend(Async.Success(value)) }
        }
    }
    // Keeps the flow open after fetch ends so later cache writes still arrive.
    awaitClose { collectJob.cancel() }
}
