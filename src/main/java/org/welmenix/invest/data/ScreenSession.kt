/*
 * Runs one stock-screening task at a time from the app, outside any page's lifetime, and exposes
 * its progress through state flows. start submits a query to ResearchRepository, and open loads a
 * past task. Both then poll every two seconds until the task reports "done" or "failed". Only one
 * polling job exists at a time, because each new poll or open cancels the previous one. The active
 * task id and its latest snapshot are saved to shared preferences, so a new instance shows the
 * last result again and resumes polling from its init block.
 */
package org.welmenix.invest.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * App 级选股会话：状态和轮询独立于页面生命周期。
 *
 * - 任务 id 与任务快照持久化：重建后自动恢复展示并续轮询。
 * - 轮询不依赖 UI 存活。
 *
 * 同一时间只跑一个选股。
 */
class ScreenSession(
    context: Context,
    private val research: ResearchRepository,
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("aya_screen", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope. Main means every flow
     * update happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 当前/最近一次任务。 */
    val task = MutableStateFlow<ScreenTask?>(null)
    /** 是否有选股在跑（发起中 / 轮询中）。 */
    val running = MutableStateFlow(false)
    /** 错误信息：提交失败或任务失败。 */
    val error = MutableStateFlow<String?>(null)
    /** 上次提交的 query / depth。 */
    val lastQuery = MutableStateFlow(prefs.getString(KEY_QUERY, "").orEmpty())
    val lastDepth = MutableStateFlow(prefs.getString(KEY_DEPTH, "fast") ?: "fast")

    private var pollJob: Job? = null
    /**
     * Only reset clears this id. A finished task's id therefore survives a restart, and the task
     * gets polled once more until it reports a terminal status.
     */
    private var activeTaskId: String? = prefs.getString(KEY_TASK, null)

    init {
        // 恢复上次的任务快照；有未完成的任务则续轮询
        prefs.getString(KEY_TASK_JSON, null)?.let { json ->
            task.value = runCatching { appJson.decodeFromString<ScreenTask>(json) }.getOrNull()
        }
        activeTaskId?.let { resume(it) }
    }

    /** 提交一次选股。已在跑则忽略。 */
    fun start(query: String, depth: String) {
        // The check uses the trimmed length, so "  ab c " counts as 4 and passes. The untrimmed
        // text is stored below, while the trimmed text is submitted.
        if (query.trim().length < 4) {
            error.value = "请输入至少 4 个字的选股条件"
            return
        }
        // This comes after validation, so a too-short query still shows an error while a task is
        // running.
        if (running.value) return
        lastQuery.value = query
        lastDepth.value = depth
        prefs.edit().putString(KEY_QUERY, query).putString(KEY_DEPTH, depth).apply()
        scope.launch {
            running.value = true
            error.value = null
            task.value = null
            prefs.edit().remove(KEY_TASK_JSON).apply()  // 清掉上一轮结果，免得下次误当本次
            val id = try {
                research.startScreen(query.trim(), depth)
            } catch (e: Exception) {
                error.value = e.message ?: "选股失败"
                running.value = false
                return@launch
            }
            // The id is saved before polling, so a restart during the first two-second wait still
            // resumes this task.
            setActive(id)
            poll(id)
        }
    }

    /** 上次有未完成的任务时，自动续轮询。 */
    private fun resume(id: String) {
        running.value = true
        poll(id)
    }

    /**
     * 查看某条历史选股任务。先刷一次拿最新状态，
     * 仍在跑或拉取失败的再起轮询续上。
     */
    fun open(taskId: String) {
        // A task still polled stops here, even when the opened one is finished and polls nothing.
        pollJob?.cancel()
        setActive(taskId)
        error.value = null
        scope.launch {
            running.value = true
            // Any fetch error becomes null and falls through to polling.
            val fresh = try { research.screenTask(taskId) } catch (_: Throwable) { null }
            if (fresh != null) {
                task.value = fresh
                persistTask(fresh)
                if (fresh.status == "done" || fresh.status == "failed") {
                    running.value = false
                    if (fresh.status == "failed") error.value = fresh.error ?: "选股失败"
                    return@launch
                }
            }
            // 拉取失败或仍在跑 → 轮询到终态
            poll(taskId)
        }
    }

    /** 轮询直到 done/failed。后台完成时若页面已销毁，状态里留好即可。 */
    private fun poll(id: String) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // The wait comes first, so the first status arrives two seconds after polling
                // starts.
                delay(2_000L)
                // A failed fetch is retried on the next round with no limit. A cancellation thrown
                // here is also caught, but isActive then ends the loop.
                val t = try { research.screenTask(id) } catch (_: Throwable) { continue }
                task.value = t
                persistTask(t)
                // Any other status keeps the loop going.
                when (t.status) {
                    "done" -> { running.value = false; break }
                    "failed" -> { running.value = false; error.value = t.error ?: "选股失败"; break }
                }
            }
        }
    }

    /** 用户手动「重新选股」：停止轮询并清掉结果回到输入态。 */
    fun reset() {
        pollJob?.cancel()
        setActive(null)
        task.value = null
        running.value = false
        error.value = null
    }

    private fun setActive(id: String?) {
        activeTaskId = id
        // Clearing the id also drops the snapshot, so a reset stays empty after a restart.
        prefs.edit().apply { if (id == null) remove(KEY_TASK).remove(KEY_TASK_JSON) else putString(KEY_TASK, id) }.apply()
    }

    /** 把任务快照存起来，进程重建后内存丢了也能从这里恢复展示。 */
    private fun persistTask(t: ScreenTask) {
        prefs.edit().putString(KEY_TASK_JSON, appJson.encodeToString(t)).apply()
    }

    private companion object {
        /**
         * These keys live in the private "aya_screen" preferences file.
         */
        const val KEY_TASK = "active_task_id"
        const val KEY_QUERY = "last_query"
        const val KEY_DEPTH = "last_depth"
        const val KEY_TASK_JSON = "active_task_json"
    }
}
