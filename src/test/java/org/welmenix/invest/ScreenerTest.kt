/*
 * Drives the screener as a new user and checks results both on screen and through ServiceLocator's
 * repositories. openScreener reaches it from the 通用研究 tab, and query replaces the condition text.
 * polled waits for texts that appear only after the session's timed polls. rows and row find
 * history entries while skipping the query field, which can hold the same text.
 */
package org.welmenix.invest

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator

/** J13: the screener, opened from the general research tab. */
class ScreenerTest : AppTest() {
    /** A deep run is polled to its results and one is added to the watchlist; reset, reopen from history, delete. */
    @Test fun screenAddReopenDelete() {
        val q = "高股息的优质公司"
        launch(newUser()).use {
            openScreener()
            query(q)
            click("深度")
            click("开始选股")
            polled("命中 8 个标的")
            // Taps the first 加自选 button found in the unmerged tree.
            compose.onAllNodes(hasText("加自选"), true)[0].performClick()
            node("已加自选")
            // Confirms that the add reached the watchlist repository, not just the button label.
            assertEquals(1, runBlocking { ServiceLocator.watchlist.list() }.size)

            click("重新选股")
            row(q).performClick()
            node("已加自选")
            click("重新选股")
            row(q)
            click("删除")
            compose.waitUntil(TIMEOUT) { rows(q).isEmpty() }
        }
    }

    /** A query under 4 characters after trimming is refused and starts nothing; 4 characters run (fast: 5 hits). */
    @Test fun shortQueryRefusedFourCharactersRun() {
        launch(newUser()).use {
            openScreener()
            query("  茅台 ")
            click("开始选股")
            node("请输入至少 4 个字的选股条件")
            // "  茅台 " trims to 2 characters, so no screen task may exist on the server.
            assertEquals(0, runBlocking { ServiceLocator.research.screenList() }.size)
            // This is exactly 4 characters, the smallest query accepted, and query clears the
            // refused text first.
            query("茅台白酒")
            click("开始选股")
            polled("命中 5 个标的")
            gone("请输入至少 4 个字的选股条件")

            // A finished run opened from history while another is polled stays shown.
            click("重新选股")
            query("低估值的银行股")
            click("开始选股")
            // Runs pending main-looper work before each check and waits until the new run is
            // stored as the active task, so the old run is opened while the new one is being
            // polled.
            compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); app.getSharedPreferences("aya_screen", Context.MODE_PRIVATE).getString("active_task_id", null) != null }
            row("茅台白酒").performClick()
            node("命中 5 个标的")
            // The new run's title must not take over the screen during 4 s of polling.
            assertFalse(within(4_000) { has("选股：低估值的银行股") })
        }
    }

    /** Waits for [text] while the main looper's clock runs on (the session polls after 2 s of it). */
    private fun polled(text: String) = until { has(text) }

    private fun openScreener() { click("通用研究"); click("选股") }

    private fun query(text: String) = compose.onNode(hasSetTextAction() and hasText("选股条件")).run {
        performTextClearance(); performTextInput(text)
    }

    /** Texts equal to [text] other than the query field (a history row's title). */
    private fun rows(text: String) = compose.onAllNodes(hasText(text) and !hasSetTextAction(), true).fetchSemanticsNodes()

    private fun row(text: String) = compose.waitUntil(TIMEOUT) { rows(text).isNotEmpty() }
        .let { compose.onAllNodes(hasText(text) and !hasSetTextAction(), true)[0] }
}
