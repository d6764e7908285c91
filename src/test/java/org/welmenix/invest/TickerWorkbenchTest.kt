/*
 * Sets up a user's watchlist and one answered AAPL question through the repositories, then
 * launches the app and walks the AAPL workbench. Each action's effect is checked on the server
 * side or in Robolectric's shadowed intents and DownloadManager.
 */
package org.welmenix.invest

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator

/** J8: a watchlist row opens the ticker workbench: header, price bar, pin, share, download, clear, switch. */
class TickerWorkbenchTest : AppTest() {
    @Test fun watchlistRowOpensTickerWorkbench() {
        val user = newUser()
        // Yields the AAPL watchlist id paired with its conversation id, used later for the pin
        // check and the export path.
        val aapl = runBlocking {
            ServiceLocator.auth.login(user, PASSWORD)
            listOf("us.AAPL", "hk.00700").forEach { ServiceLocator.watchlist.add(it) }
            val id = ServiceLocator.watchlist.list().first { it.symbol == "us.AAPL" }.id
            // One answered question, so that clearing has something to clear.
            val cid = ServiceLocator.watchlist.detail(id).conversationId
            val task = ServiceLocator.chat.send(cid, "苹果估值高吗")
            // Each poll advances the task one step. BackendStub finishes a chat job once its polls
            // reach taskPolls (3 unless changed), and only then adds the assistant message.
            repeat(5) { ServiceLocator.chat.poll(task) }
            id to cid
        }
        launch(user).use {
            click("AAPL")
            node("复制")
            click("228.52")
            click("1Y"); click("1M"); node("3M")

            click("收藏")
            compose.waitUntil(TIMEOUT) {
                runBlocking { ServiceLocator.watchlist.list() }.first { it.id == aapl.first }.pinnedAt != null
            }

            click("分享")
            var chooser: Intent? = null
            compose.waitUntil(TIMEOUT) { chooser = shadowOf(app as Application).nextStartedActivity; chooser != null }
            // The chooser intent wraps the actual send intent in EXTRA_INTENT.
            val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://app.example/share/c/"))
            assertEquals("AAPL 对话", send.getStringExtra(Intent.EXTRA_SUBJECT))

            click("下载")
            val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
            // The newest request is the one this tap enqueued.
            val req = shadowOf(dm.getRequest(dm.requestCount - 1L))
            assertEquals("/api/conversations/${aapl.second}/export-md", req.uri.path)
            val access = ServiceLocator.tokenStore.access()
            // The download must carry the current access token, because BackendStub answers 401 to
            // calls without a logged-in user.
            assertTrue(req.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $access" })

            click("更多")
            click("清空对话")
            click("清空")
            node("AAPL · 苹果 · 0 条消息")
            gone("复制")
            assertTrue(runBlocking { ServiceLocator.chat.history(aapl.second) }.isEmpty())

            click("切换标的")
            click("00700")
            node("00700 · 腾讯控股 · 0 条消息")
            node("416.60")
        }
    }
}
