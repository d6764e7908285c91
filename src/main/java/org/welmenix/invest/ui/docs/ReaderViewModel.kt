/*
 * Loads one document's report markdown for the selected task and falls back to polling generation
 * progress when the fetch fails, showing partial text as it arrives. Once real text is in place,
 * it fetches citations for the same task. Version switches and revisions both finish by calling
 * load, and a newer load cancels the one in progress. The version list comes from an observed
 * repository stream rather than from load. The companion functions take the text and the citation
 * list and insert citation links into the markdown.
 */
package org.welmenix.invest.ui.docs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ApiException
import org.welmenix.invest.data.Citation
import org.welmenix.invest.data.CitationMeta
import org.welmenix.invest.data.ReportVersion
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

/**
 * 研报阅读态视图模型：
 * 拉 Markdown → 完成即拉引用；轮询 progress 等待生成；多版本切换；
 * AI 修订（resubmit + 轮询）；公开分享。
 *
 * 引用水印：由本类按 anchor 在正文锚点后把 `aya-cite://` 链接 annotate 进 markdown
 * （表格→表后脚注行；非表格→锚点后徽标）。
 */
class ReaderViewModel(private val documentId: String) : ViewModel() {

    private val repo = ServiceLocator.docs

    /**
     * While generating, this holds the partial text as Success so the reader can render it. It
     * holds Loading only while a fetch is in flight.
     */
    private val _markdown = MutableStateFlow<Async<String>>(Async.Loading)
    val markdown: StateFlow<Async<String>> = _markdown.asStateFlow()

    private val _versions = MutableStateFlow<List<ReportVersion>>(emptyList())
    val versions: StateFlow<List<ReportVersion>> = _versions.asStateFlow()

    /**
     * This is null until a version is switched to or the observed version chain supplies its
     * current task.
     */
    private val _currentTaskId = MutableStateFlow<String?>(null)
    val currentTaskId: StateFlow<String?> = _currentTaskId.asStateFlow()

    private val _revising = MutableStateFlow(false)
    val revising: StateFlow<Boolean> = _revising.asStateFlow()

    private val _reviseHint = MutableStateFlow<String?>(null)
    val reviseHint: StateFlow<String?> = _reviseHint.asStateFlow()

    private val _shareToken = MutableStateFlow<String?>(null)
    val shareToken: StateFlow<String?> = _shareToken.asStateFlow()

    /** 生成中：轮询期间的部分正文（[partial]）。null = 已完成/未生成。 */
    private val _generating = MutableStateFlow<String?>(null)
    val generating: StateFlow<String?> = _generating.asStateFlow()

    /** 引用目录 + 元信息。 */
    private val _citations = MutableStateFlow<List<Citation>>(emptyList())
    val citations: StateFlow<List<Citation>> = _citations.asStateFlow()
    private val _citationsMeta = MutableStateFlow<CitationMeta?>(null)
    val citationsMeta: StateFlow<CitationMeta?> = _citationsMeta.asStateFlow()

    /**
     * The first load runs before any version is known, so it fetches with a null task id.
     */
    init {
        load()
        // 版本链随仓库缓存自动更新（refreshVersions 会写入）；未选版本时采用当前版本
        viewModelScope.launch {
            // The task id is copied only while it is still null, so a version the user switched to
            // is never overwritten by later cache updates.
            repo.observeVersions(documentId).collect { async ->
                if (async is Async.Success) {
                    _versions.value = async.data.versions
                    if (_currentTaskId.value == null) _currentTaskId.value = async.data.currentTaskId
                }
            }
        }
    }

    private var loadJob: Job? = null

    /** 拉 Markdown；失败时先轮询等待是否仍在生成（generating 流式填充），生成完成后重新加载。 */
    fun load(taskId: String? = _currentTaskId.value) {
        // Only the latest load may fill the text: an earlier version's late answer is dropped.
        loadJob?.cancel()
        // The default taskId is read when load is called, not when the coroutine runs.
        loadJob = viewModelScope.launch {
            _markdown.value = Async.Loading
            try {
                val content = repo.reportMarkdown(documentId, taskId)
                _generating.value = null
                _markdown.value = Async.Success(content)
            } catch (e: ApiException) {
                // 研报可能仍在生成：轮询 progress 等待流式填充；生成完再重新加载 markdown
                if (pollGenerating()) return@launch
                _markdown.value = Async.Error(e.message ?: "报告加载失败")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 网络异常不一定就是"生成中"（弱网/暂不可达也会落到这），仍先试轮询区分；确非生成中才报错
                if (pollGenerating()) return@launch
                _markdown.value = Async.Error("网络异常，请重试")
            }
            // 正式正文已就绪：尽力拉引用（失败不阻断渲染）
            if (_markdown.value is Async.Success) loadCitations(taskId)
            else { _citations.value = emptyList(); _citationsMeta.value = null }
        }
    }

    /** 拉引用目录与元信息。失败静默（保持正文可读）。 */
    private suspend fun loadCitations(taskId: String?) {
        // runCatching also swallows cancellation, so the active check below is what keeps a
        // cancelled load from writing. A failure yields an empty list and null meta.
        val ref = runCatching { repo.citations(documentId, taskId) }.getOrNull()
        // A load replaced meanwhile leaves the newer one's citations alone.
        coroutineContext.ensureActive()
        _citations.value = ref?.items ?: emptyList()
        _citationsMeta.value = ref?.meta
    }

    /** 生成中则轮询 progress 填充 [_generating]，直到 ready（重新 [load]）或 failed。返回是否处理了生成中。 */
    private suspend fun pollGenerating(): Boolean {
        // If the progress request fails, this returns false and the caller shows its own error.
        val initial = runCatching { repo.progress(documentId) }.getOrNull() ?: return false
        // Only pending or running counts as generating. Any other status, including ready, lets
        // the caller report the original failure.
        if (initial.docStatus != "pending" && initial.docStatus != "running") return false
        _generating.value = initial.partial
        _markdown.value = Async.Success(initial.partial)
        while (true) {
            // The loop ends only on ready, on failed, or when the coroutine is cancelled during
            // the delay.
            delay(2_000)
            // A failed progress read skips this tick instead of ending the poll.
            val p = runCatching { repo.progress(documentId) }.getOrNull() ?: continue
            when (p.docStatus) {
                // The versions fetched while it was generating are empty: list the finished one.
                "ready" -> { _generating.value = null; loadVersions(); load(); return true }
                "failed" -> { _generating.value = null; _markdown.value = Async.Error("生成失败"); return true }
                else -> { _generating.value = p.partial; _markdown.value = Async.Success(p.partial) }
            }
        }
    }

    /**
     * This is fire-and-forget with errors discarded. The refreshed versions reach state only
     * through the observeVersions collector in init.
     */
    private fun loadVersions() {
        viewModelScope.launch { runCatching { repo.refreshVersions(documentId) } }
    }

    /** 切换版本并加载该版本正文。 */
    fun switchVersion(taskId: String) {
        // The id is set first so the versions collector keeps it and later parameterless loads use
        // it.
        _currentTaskId.value = taskId
        load(taskId)
    }

    /** AI 修订：resubmit → 轮询等待完成 → 刷新版本链 + 最新正文。 */
    fun revise(instruction: String) {
        // The text must have at least two characters after trimming; for example, " a " is
        // ignored. A second call while a revision is running does nothing.
        if (instruction.trim().length < 2 || _revising.value) return
        viewModelScope.launch {
            _revising.value = true
            _reviseHint.value = "提交修订…"
            try {
                val revised = repo.revise(documentId, instruction.trim())
                // 轮询直到 ready/failed
                while (true) {
                    delay(2000)
                    // Progress is polled per document, not per revised task, every two seconds.
                    val p = runCatching { repo.progress(documentId) }.getOrNull() ?: continue
                    // The hint changes to the in-progress text only after a progress read
                    // succeeds.
                    _reviseHint.value = "修订中…"
                    if (p.docStatus == "ready") {
                        // The new version may appear in the list after the switch, since the
                        // refresh runs in its own coroutine.
                        loadVersions()
                        // 修订完成后切到新版本：仍用旧的 taskId 会重新拉到修订前的正文
                        _reviseHint.value = null
                        switchVersion(revised.taskId)
                        break
                    }
                    if (p.docStatus == "failed") {
                        _reviseHint.value = "修订失败"
                        break
                    }
                }
            } catch (e: Exception) {
                _reviseHint.value = e.message ?: "修订失败"
            } finally {
                // The flag is cleared on ready, on failed and on exceptions, so revise can be
                // called again.
                _revising.value = false
            }
        }
    }

    fun share() {
        viewModelScope.launch {
            // A failed share leaves the token unchanged. Only a successful response publishes one.
            runCatching { repo.share(documentId) }.getOrNull()?.let { _shareToken.value = it.token }
        }
    }

    /**
     * Setting null lets a collector act on each token once, until the next successful share.
     */
    fun consumeShare() { _shareToken.value = null }

    companion object {
        // unicode 上标数字 0–9
        private val SUPERSCRIPT_DIGITS = charArrayOf('⁰', '¹', '²', '³', '⁴', '⁵', '⁶', '⁷', '⁸', '⁹')

        /** 水印**徽标**：`ⓘ + 上标数字`（如 5 → "ⓘ⁵"）。 */
        fun inlineBadge(n: Int): String = "ⓘ" + n.toString().map {
            // Each decimal digit is mapped to its superscript; for example, 12 becomes "ⓘ¹²", and
            // a leading minus sign is kept as is.
            if (it.isDigit()) SUPERSCRIPT_DIGITS[it - '0'] else it
        }.joinToString("")

        /**
         * 引用水印：按 anchor 在正文锚点后插入 `aya-cite://id` 链接。
         *
         * - 表格（`table`）必须跟在整表之后：找到锚点后的连续 markdown 表格收尾处，把来源脚注放到**表格下方**
         *   （不能插在表格中途——会断裂 header/分隔行把表格打碎）。
         * - 其余锚点：若任一引用为 inline/table，则只给 inline 的插入徽标。
         *
         * 自底向上插入避免偏移串扰。无 citations → 原样返回。
         */
        fun annotateMarkdown(markdown: String, citations: List<Citation>): String {
            // Either input being empty returns the markdown unchanged.
            if (citations.isEmpty() || markdown.isEmpty()) return markdown
            // 是否有任一引用为 inline/table（不论是否 anchored）
            val fullHasInlineOrTable = citations.any { it.inline || it.table }
            val insertions = buildList {
                for (c in citations) {
                    if (!c.anchored || c.anchor.isEmpty()) continue
                    // Only the first occurrence of the anchor is used.
                    val start = markdown.indexOf(c.anchor)
                    if (start < 0) continue
                    val end = start + c.anchor.length
                    if (c.table) {
                        val after = tableEnd(markdown, end)
                        if (after != null) {
                            val verifiedMark = if (c.verified == true) " · 已核实" else ""
                            // The label uses the source description if it is not blank, otherwise
                            // the tool, otherwise nothing. The leading blank line makes the
                            // footnote its own paragraph below the table.
                            val badge = "\n\n*[ⓘ 数据来源：${c.source?.desc?.takeIf { it.isNotBlank() } ?: c.source?.tool ?: ""}$verifiedMark](aya-cite://${c.id})*"
                            add(after to badge)
                        } else {
                            // 表没找到（回退）→ 当 inline
                            add(end to "[${inlineBadge(c.id)}](aya-cite://${c.id})")
                        }
                    } else if (!fullHasInlineOrTable || c.inline) {
                        add(end to "[${inlineBadge(c.id)}](aya-cite://${c.id})")
                    }
                }
            }
            val sb = StringBuilder(markdown)
            // Inserting from the highest offset down keeps lower offsets valid; for inserts at 10
            // and 40, writing at 40 first leaves 10 untouched. Equal offsets end up in reverse
            // list order.
            for ((pos, chip) in insertions.sortedByDescending { it.first }) sb.insert(pos, chip)
            return sb.toString()
        }

        /** 锚点后（最多扫 14 行）连续 markdown 表格最后一行的行尾偏移（无表 → null，由调用方回退）。 */
        private fun tableEnd(md: String, after: Int): Int? {
            // Scanning starts on the line after the anchor, so a table on the anchor's own line is
            // not found.
            val nl = md.indexOf('\n', after)
            if (nl < 0) return null
            var pos = nl + 1
            var lastTableLineEnd: Int? = null
            var seenTable = false
            var idx = 0
            // At most 14 lines are examined, counting blank lines before the table.
            while (pos < md.length && idx < 14) {
                val eol = md.indexOf('\n', pos).let { if (it < 0) md.length else it }
                val line = md.substring(pos, eol).trim()
                when {
                    // A row is any line that starts with a pipe after trimming, and its end offset
                    // excludes the newline.
                    line.startsWith("|") -> { seenTable = true; lastTableLineEnd = eol }
                    // After rows have been seen, any other line ends the table, even a blank one.
                    // A heading before any row ends the search with null. For the lines blank, "|
                    // a |", "|---|", "text", the result is the end of "|---|".
                    seenTable || line.startsWith("#") -> return lastTableLineEnd
                }
                if (eol == md.length) break
                pos = eol + 1
                idx++
            }
            // If the 14-line limit or the end of the text is reached, the last row end is
            // returned, or null if no row was seen.
            return lastTableLineEnd
        }
    }
}
