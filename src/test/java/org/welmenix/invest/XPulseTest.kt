package org.welmenix.invest

import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.XDigestGroupStore
import org.welmenix.invest.data.XdigestScopeBody

/** J15–J16: the X 动态 tab, its digest sheet and the digest history (xt() texts are English here). */
@Config(qualifiers = "h914dp") // tall enough for the whole sheet (a width qualifier hangs dialogs with text fields)
class XPulseTest : AppTest() {
    /** J15: the X conversation chats; a HK 48 h digest starts with the note, and its link in the chat opens the reader. */
    @Test fun xTabChatsAndDigestLinkOpensReader() {
        launch(newUser()).use { sc ->
            openXTab()
            compose.onNode(hasSetTextAction()).performTextInput("X 上怎么看英伟达？")
            click("发送")
            node("X 上怎么看英伟达？")
            // Waits for a 复制 icon, which this test takes as the sign of an answered question.
            until { compose.onAllNodes(hasContentDescription("复制")).fetchSemanticsNodes().isNotEmpty() }
            click("X Daily Digest")
            click("HK"); click("48h"); click("Generate")
            node("Digest started", substring = true)
            click("OK")
            until { docLink(sc) != null } // the digest's message comes with the watcher's next round (10 s)
            sc.onActivity { docLink(sc)!!.let { (tv, span) -> span.onClick(tv) } }
            node("下载"); node("X 动态日报 · 港股")
            // The reader's markdown title is checked in TextViews.
            compose.waitUntil(TIMEOUT) { textViews(sc).any { "X 动态日报 · 港股 · 近 48 小时" in it.text } }
        }
    }

    /** Tickers mode: an empty watchlist says so; a group is created, a ticker moved in, renamed, deleted (members
     *  back by industry), each kept in XDigestGroupStore; only the picked group is sent. */
    @Test fun tickersModeGroupsAreKept() {
        launch(newUser()).use {
            openXTab(); click("X Daily Digest"); click("Watchlist")
            node("Your watchlist is empty — add some stocks first")
            runBlocking {
                listOf("us.AAPL", "us.NVDA", "hk.00700").forEach { s -> ServiceLocator.watchlist.add(s) }
                // Refreshes the app's list so that it holds the three new tickers.
                ServiceLocator.watchlist.refreshWatchlist()
            }
            node("Semiconductors")
            click("New group")
            compose.onNode(hasSetTextAction() and hasText("Group name", substring = true)).performTextInput("AI")
            click("OK")
            // Moves NVDA into the AI group with a long press.
            node("NVDA").performTouchInput { longClick() }
            click("AI ")
            assertGroups("AI")
            groupMenu("Rename")
            compose.onNode(hasSetTextAction() and hasText("AI")).performTextReplacement("AI compute")
            click("OK")
            assertGroups("AI compute")
            // Deleting the group sends NVDA back to its industry group, Semiconductors.
            groupMenu("Delete group (members regroup by industry)")
            assertGroups("Semiconductors")
            click("Semiconductors")
            click("Generate 1 digests")
            node("Digest started", substring = true)
            // Only one digest document exists, named for one ticker.
            assertEquals(listOf("X 动态日报 · 自选 1 个标的"), digests())
        }
    }

    /** J16: the history lists the digests, opens one in the reader, and deletes one only after the confirm. */
    @Test fun historyListsOpensAndDeletes() {
        launch(newUser()).use {
            runBlocking {
                val x = ServiceLocator.industry.xConversationId()
                // Two 24-hour market digests, us first and hk second, go straight to the
                // repository.
                listOf("us", "hk").forEach { m -> ServiceLocator.research.startXdigest(XdigestScopeBody("markets", listOf(m), hours = 24), x) }
            }
            repeat(3) { digests() } // each list advances the stand-in's tasks to ready
            openXTab(); click("Past Digests")
            node("X 动态日报 · 港股")
            click("X 动态日报 · 美股")
            // BackendStub numbers a report's first version 1.
            node("下载"); node("v1")
            click("返回")
            // The first Delete is cancelled, and the second is confirmed through the dialog's own
            // Delete button.
            click("Delete")
            click("Cancel")
            click("Delete")
            compose.onNode(hasText("Delete")).performClick()
            // BackendStub lists documents newest first, so the hk digest, started second, heads
            // the list and is the one deleted.
            gone("X 动态日报 · 港股")
            node("X 动态日报 · 美股")
            assertEquals(listOf("X 动态日报 · 美股"), digests())
        }
    }

    /** The X tab; its header pills wait for the X conversation, as the chat's input does. */
    private fun openXTab() { click("X 动态"); node("输入你的问题…") }

    private fun digests() = runBlocking { ServiceLocator.docs.list(ServiceLocator.industry.xConversationId()).map { it.fileName } }

    private fun groupMenu(item: String) {
        val menus = compose.onAllNodes(hasContentDescription("组菜单"))
        // Opens the last 组菜单 icon on screen, then picks [item] from its menu.
        menus[menus.fetchSemanticsNodes().size - 1].performClick()
        click(item)
    }

    /** The stored groups: AAPL and 00700 stay in their industry's, NVDA is in [nvdaGroup]. */
    private fun assertGroups(nvdaGroup: String) {
        // Maps watchlist ids to display symbols so that stored groups can be compared by symbol.
        val sym = runBlocking { ServiceLocator.watchlist.list() }.associate { it.id to it.displaySymbol }
        // Every group must hold exactly one ticker, and no other groups may be stored.
        assertEquals(mapOf("Hardware & Electronics" to "AAPL", "Internet Platforms" to "00700", nvdaGroup to "NVDA").mapValues { listOf(it.value) },
            XDigestGroupStore.loadGroups().associate { g -> g.name to g.tickerIds.map { sym[it] } })
    }

    /** Markdown renders in TextViews (MarkdownText). */
    private fun textViews(sc: ActivityScenario<NativeMainActivity>) = ArrayList<TextView>().also { out -> sc.onActivity { out += it.window.decorView.textViews() } }

    /** A chat text with an `aya-doc://` link, and that link. */
    private fun docLink(sc: ActivityScenario<NativeMainActivity>) = textViews(sc).firstNotNullOfOrNull { tv ->
        (tv.text as? Spanned)?.let { t -> t.getSpans(0, t.length, URLSpan::class.java).firstOrNull { it.url.startsWith("aya-doc://") } }?.let { tv to it }
    }
}
