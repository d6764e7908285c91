/*
 * Exercises the watchlist tab end to end: quotes and refresh, search and add, pinning, removal and
 * opening a ticker. Users start either fresh or from userWith, which adds tickers and one answered
 * AAPL question through the repositories before launch. Rows are located by the screen position of
 * their ticker code: rowAction taps the row icon nearest a code, and waitOrder waits until codes
 * stand top to bottom in the given order.
 */
package org.welmenix.invest

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.welmenix.invest.data.ServiceLocator

/** J5–J7: the 自选 tab against the stand-in's backend and market-data hosts. */
class WatchlistTest : AppTest() {
    /** J5: a new user's empty list leads to 通用研究; tickers added elsewhere come in on 刷新 with live quotes. */
    @Test fun watchlistShowsQuotesAndRefreshes() {
        val u = newUser()
        launch(u).use { node("去发现标的") }
        launch(u).use { // again within the cache's 60 s: the empty list, not a spinner
            click("去发现标的")
            node("选股")
            click("自选")
            node("去发现标的")
            // These are added behind the app's back, so they appear only after the 刷新 tap.
            runBlocking { listOf("us.AAPL", "hk.00700", "sh.510300").forEach { ServiceLocator.watchlist.add(it) } }
            click("刷新")
            node("AAPL"); node("228.52"); node("00700"); node("416.60")
            node("510300"); node("3.95") // a Shanghai fund: its code doesn't start with 6
            node("%", substring = true)
        }
    }

    /** J6: search by latin text and by Chinese text, add the result; it is in the list. */
    @Test fun searchAndAdd() {
        launch(newUser()).use {
            search("apple"); node("us.AAPL"); click("添加")
            node("AAPL"); node("228.52")
            search("腾讯"); node("hk.00700"); click("添加")
            node("00700")
            // BackendStub sorts by pinSeq descending. With nothing pinned every pinSeq is 0, and
            // the stable sort keeps insertion order.
            assertEquals(listOf("us.AAPL", "hk.00700"), runBlocking { ServiceLocator.watchlist.list() }.map { it.symbol })
            // A query answered late doesn't replace the results of the one typed after it.
            stub.slow["q=apple"] = 2_000
            search("apple")
            // Replaces the text in the still-open search field, so the apple search is still
            // outstanding when 腾讯 is sent.
            node("搜索股票").performTextReplacement("腾讯"); click("搜索")
            node("hk.00700")
            assertFalse(within(4_000) { has("us.AAPL") })
        }
    }

    /** J7: pin and unpin (the order follows), remove; a tap opens the ticker's conversation (its reply) in Chat. */
    @Test fun pinRemoveAndOpen() {
        val u = userWith("us.AAPL", "hk.00700", "sh.600519")
        launch(u).use {
            rowAction("600519", "置顶")
            waitOrder("600519", "AAPL", "00700")
            rowAction("600519", "取消置顶")
            // Unpinning resets pinSeq to 0, so 600519 falls back to its insertion place, last.
            waitOrder("AAPL", "00700", "600519")
            rowAction("00700", "删除")
            gone("00700")
            // A ticker tapped right after another: the first one's late lookup doesn't take its place.
            stub.slow["api/tickers/" + runBlocking { ServiceLocator.watchlist.list() }.first { it.symbol == "sh.600519" }.id] = 2_000
            click("600519")
            click("AAPL")
            node("苹果")
            node("复制")
            // The AAPL conversation holds the question userWith asked, so a 0-message header would
            // mean 600519's late lookup took AAPL's place.
            assertFalse(within(4_000) { has("AAPL · 苹果 · 0 条消息") }) // 600519's conversation is empty
        }
    }

    /** Rules of the list: the latest pin leads, a query with no match adds nothing, removing the last empties it. */
    @Test fun pinOrderNoMatchAndLastRemoval() {
        launch(userWith("us.AAPL", "hk.00700", "sh.600519")).use {
            rowAction("00700", "置顶")
            waitOrder("00700", "AAPL", "600519")
            rowAction("600519", "置顶")
            // Each pin takes the next value of one shared counter, so 600519, pinned after 00700,
            // gets the larger pinSeq and leads.
            waitOrder("600519", "00700", "AAPL")
            search("zzqx")
            node("没有找到匹配的标的")
            // A search with no match leaves the server list at 3 entries.
            assertEquals(3, runBlocking { ServiceLocator.watchlist.list() }.size)
            click("收起")
            for (code in listOf("AAPL", "00700", "600519")) { rowAction(code, "删除"); gone(code) }
            node("去发现标的")
        }
    }

    /** A new user whose list (and AAPL conversation) is set up through the app's repositories. */
    private fun userWith(vararg symbols: String) = newUser().also { u ->
        runBlocking {
            ServiceLocator.auth.login(u, PASSWORD)
            symbols.forEach { ServiceLocator.watchlist.add(it) }
            // Without AAPL in symbols, the conversation setup is skipped.
            val aapl = ServiceLocator.watchlist.list().firstOrNull { it.symbol == "us.AAPL" } ?: return@runBlocking
            val task = ServiceLocator.chat.send(ServiceLocator.watchlist.detail(aapl.id).conversationId, "AAPL 的护城河在哪里？")
            // Polls every 300 ms until the reply is done, and fails after TIMEOUT.
            withTimeout(TIMEOUT) { while (ServiceLocator.chat.poll(task).status != "done") delay(300) }
        }
    }

    private fun search(q: String) {
        click("添加")
        node("搜索股票").performTextInput(q)
        click("搜索")
    }

    /** Taps [action] in the row of [code]: the action icon nearest to the code's line. */
    private fun rowAction(code: String, action: String) {
        val y = node(code).fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(hasContentDescription(action), true)
        // For example, a code centred at y=400 with 置顶 icons centred at 380 and 460 taps the one
        // at 380 (distance 20 against 60).
        all[all.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index].performClick()
    }

    private fun waitOrder(vararg codes: String) = compose.waitUntil(TIMEOUT) {
        val ys = codes.map { c -> compose.onAllNodes(hasText(c), true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top }
        // A code not yet shown gives null and keeps the wait going, and the tops must be strictly
        // increasing.
        ys.all { it != null } && ys.zipWithNext { a, b -> a!! < b!! }.all { it }
    }
}
