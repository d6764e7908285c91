/*
 * Covers the general research tab, which chats in a general conversation and links to the screener
 * and the industries. Also covers the industry list, creating an industry and opening its
 * workbench. ask sends a question and waits for the finished reply by driving the main looper
 * forward, since reply polling follows that clock.
 */
package org.welmenix.invest

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J12 the general research tab, J14 the industries and their workbench. */
class ResearchTest : AppTest() {
    /** J12: the tab loads the general conversation and chats in it; its pills open the screener and the industries. */
    @Test fun generalTabChatsAndOpensScreenerAndIndustries() {
        launch(newUser()).use {
            click("通用研究")
            ask("腾讯控股最近走势如何")
            // The screener opens as its own route, and back returns to Home.
            click("选股")
            node("开始选股")
            click("返回")
            // Home's tab is a plain remember: back from a route starts it again on 自选.
            click("通用研究")
            click("行业")
            node("新建行业")
        }
    }

    /** J14: an empty list loads; an industry is created by name, opened → its drawer and its chat. */
    @Test fun industriesCreateAndOpenWorkbench() {
        launch(newUser()).use {
            click("通用研究")
            click("行业")
            node("还没有行业，点 + 新建")
            click("新建行业")
            // The dialog's field is matched by its set-text action together with its label text.
            compose.onNode(hasSetTextAction() and hasText("行业名称")).performTextInput("半导体")
            click("创建")
            click("半导体")
            click("研究资料")
            node("还没有报告或资料")
            ask("行业龙头有哪些")
        }
    }

    /** Sends [q] in the chat on screen and waits for the user bubble and the finished reply (its copy button). */
    private fun ask(q: String) {
        node("输入你的问题…")
        compose.onNode(hasSetTextAction()).performTextInput(q)
        click("发送")
        node(q)
        // The reply is polled every 2 s of the main looper's clock, which runs on only when idled forward.
        compose.waitUntil(TIMEOUT) {
            // Half-second steps reach the two-second poll after four checks; a copy button on
            // screen is taken as the sign that the answer is done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodes(hasContentDescription("复制"), true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
