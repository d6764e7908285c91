/*
 * Drives the report reader under Robolectric, with reports prepared directly through
 * ServiceLocator before launch. The stub's task settings slow generation so the in-progress label
 * can be seen. A per-task delay in stub.slow makes a version load late, to check that switching
 * versions is not overwritten by it. Text is read from the decor view's TextViews because the
 * markdown renders there, and citation links are tapped as URLSpans.
 */
package org.welmenix.invest

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator

/** J11: the report reader, opened from the research drawer of a ticker's Chat tab. */
class ReaderTest : AppTest() {
    /** Progress, markdown, citations and a cite link, revise (too short is refused) → v2, back to v1, share, download, image preview. */
    @Test fun readerGeneratesCitesRevisesSharesDownloadsAndPreviews() {
        val (u, conv) = aaplUser()
        val (polls, millis) = stub.taskPolls to stub.taskMillis
        // The settings are restored in finally right after startResearch, so later stub calls use
        // the saved values again.
        stub.taskPolls = 6; stub.taskMillis = 3_600_000 // the report is done only after 6 polls of it
        val docId = try { runBlocking { ServiceLocator.research.startResearch("苹果估值", conv) } }
            finally { stub.taskPolls = polls; stub.taskMillis = millis }
        // The decoded bytes are uploaded as an image, giving the drawer an image entry for the
        // preview step at the end.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        runBlocking { ServiceLocator.chat.uploadDocument(conv, png, "chart.png", "image/png") }
        launch(u).use { sc ->
            click("AAPL")
            open("苹果估值")
            node("生成中…")
            // the citations come after the markdown: wait for their links in it, then tap the first
            until { !has("生成中…") && sc.citeLink() }
            node("引用来源 ⓘ¹")
            click("关闭")
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("引用来源 · 2"))

            click("修订")
            field("修订要求").performTextInput("改")
            // A one-character request keeps submit disabled; replacing it with a longer text
            // enables it.
            button("提交").assertIsNotEnabled()
            field("修订要求").performTextReplacement("加入估值对比")
            click("提交")
            until { has("v2") && "已按要求处理：加入估值对比" in sc.text() }
            click("v1")
            until { "风险提示" in sc.text() && "加入估值对比" !in sc.text() }
            // v2 and at once v1 again: v2's late text doesn't replace v1's.
            stub.slow["taskId=" + runBlocking { ServiceLocator.docs.versions(docId) }.versions.first { it.version == 2 }.taskId] = 2_000
            click("v2")
            click("v1")
            until { "风险提示" in sc.text() }
            // For four seconds the delayed v2 text must never show up.
            assertFalse(within(4_000) { "加入估值对比" in sc.text() })

            click("分享")
            var sent: Intent? = null
            // Started activities are polled until one appears; its inner EXTRA_INTENT holds the
            // shared text.
            until { sent = shadowOf(app as Application).nextStartedActivity; sent != null }
            val shared = sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(shared, shared.startsWith("https://app.example/share/"))
            click("下载")
            val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
            // The most recent DownloadManager request must target this document's file endpoint.
            assertEquals("https://app.example/api/documents/$docId/file", shadowOf(dm.getRequest(dm.requestCount - 1L)).uri.toString())

            click("返回")
            click("Chat")
            // The uploaded image opens in the image preview instead of the markdown reader.
            open("chart.png")
            node("预览 1")
        }
    }

    /** Offline (the backend unreachable), the reader shows the copy cached when the report was last read. */
    @Test fun offlineReaderShowsCachedCopy() {
        val (u, conv) = aaplUser()
        runBlocking { ServiceLocator.research.startResearch("苹果现金流", conv) }
        launch(u).use { sc ->
            click("AAPL")
            open("苹果现金流")
            // Reading the finished report once is what fills the cache used offline below.
            until { !has("生成中…") && "风险提示" in sc.text() }
            click("返回")
            // Points aya.hosts at a port that was just closed so every request fails; finally puts
            // the stub back even if the wait times out.
            val hosts = System.getProperty("aya.hosts")
            val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { hosts.substringBeforeLast(':') + ":" + it.localPort }
            System.setProperty("aya.hosts", dead)
            try {
                click("Chat")
                open("苹果现金流")
                until { "风险提示" in sc.text() }
            } finally { System.setProperty("aya.hosts", hosts) }
        }
    }

    /** A new user with us.AAPL in the watchlist, and AAPL's conversation id. */
    private fun aaplUser() = newUser().let { u ->
        u to runBlocking {
            ServiceLocator.auth.login(u, PASSWORD)
            ServiceLocator.watchlist.add("us.AAPL")
            ServiceLocator.watchlist.detail(ServiceLocator.watchlist.list().single().id).conversationId
        }
    }

    private fun open(title: String) { click("研究资料"); click(title) }

    /** The text of the TextViews on screen: the report's markdown renders in one (MarkdownText). */
    private fun ActivityScenario<NativeMainActivity>.text(): String {
        var s = ""
        // All TextViews are joined, so a substring check passes if any one of them holds the text.
        onActivity { a -> s = a.window.decorView.textViews().joinToString("\n") { it.text } }
        return s
    }

    /** Taps the markdown's link to citation 1, if it is there yet. */
    private fun ActivityScenario<NativeMainActivity>.citeLink(): Boolean {
        var found = false
        onActivity { a ->
            for (tv in a.window.decorView.textViews()) (tv.text as? Spanned)?.getSpans(0, tv.text.length, URLSpan::class.java)
                ?.firstOrNull { it.url == "aya-cite://1" }?.let { it.onClick(tv); found = true }
        }
        return found
    }
}
