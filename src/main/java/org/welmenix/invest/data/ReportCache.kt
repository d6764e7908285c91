package org.welmenix.invest.data

import android.content.Context
import java.io.File

/**
 * 报告的本地 Markdown 缓存。
 *
 * 每份报告缓存为单个 Markdown 文件。
 * 淘汰策略是总大小上限:写入后 [trim] 在超出 [MAX_BYTES] 时,按文件修改时间(lastModified)
 * 升序删除最旧者,直到总大小不超过上限。[read] 命中时 `setLastModified` 刷新时间戳,
 * 使其表现为 LRU(最近读取的不被淘汰);若文件系统不支持 set mtime,读取不会刷新时间戳,淘汰退化为按写入顺序。
 * 文件名 `${documentId}_${taskId ?: "current"}.md`。
 */
class ReportCache(context: Context) {
    private val dir: File = File(context.cacheDir, "reports").apply { mkdirs() }

    /**
     * A null taskId and the literal taskId "current" map to the same file.
     */
    private fun file(documentId: String, taskId: String?): File =
        File(dir, "${documentId}_${taskId ?: "current"}.md")

    /** 读取缓存的 markdown;无缓存或读取失败返回 null。命中时刷新 lastModified,以 LRU 语义保护常读项不被淘汰。 */
    fun read(documentId: String, taskId: String?): String? {
        val f = file(documentId, taskId)
        if (!f.exists()) return null
        f.setLastModified(System.currentTimeMillis())
        return runCatching { f.readText() }.getOrNull()
    }

    /** 写入后执行 LRU 淘汰。 */
    fun write(documentId: String, taskId: String?, markdown: String) = runCatching {
        file(documentId, taskId).writeText(markdown)
        trim()
    }.let { Unit }

    fun clearAll() = runCatching { dir.listFiles()?.forEach(File::delete) }.let { Unit }

    /** 总大小超过 [MAX_BYTES] 时,按 lastModified 从旧到新删除文件,直到不超过上限。 */
    private fun trim() {
        val files = dir.listFiles()?.toMutableList() ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        // Oldest first. The file just written is newest, so it goes last, yet it is still deleted
        // if it alone exceeds the cap.
        files.sortBy { it.lastModified() }
        for (f in files) {
            if (total <= MAX_BYTES) break
            total -= f.length()
            f.delete()
        }
    }

    private companion object {
        /**
         * 32 MiB, that is 33,554,432 bytes, summed across all cached report files.
         */
        const val MAX_BYTES = 32L * 1024 * 1024
    }
}
