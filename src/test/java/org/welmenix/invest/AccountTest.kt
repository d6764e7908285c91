package org.welmenix.invest

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.welmenix.invest.data.ServiceLocator

/** J17 the account tab, J18 the usage screen. */
class AccountTest : AppTest() {
    /** Taps a row of the scrolling account column. */
    private fun tap(text: String) { node(text).performScrollTo().performClick(); compose.waitForIdle() }

    /** The account tab, once the balance and update offer that move the rows below have loaded. */
    private fun accountTab() { click("我"); node("\$0.00"); node("下载并安装") }

    private fun feed() = compose.onNode(isToggleable() and hasText("精选推送"))

    private fun eventually(check: () -> Boolean) = compose.waitUntil(TIMEOUT) { compose.waitForIdle(); check() }

    /** Runs [block] with the stand-in server out of reach (a closed port). */
    private fun unreachable(block: () -> Unit) {
        val hosts = System.getProperty("aya.hosts")
        System.setProperty("aya.hosts", hosts.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort })
        try { block() } finally { System.setProperty("aya.hosts", hosts) }
    }

    /** The next activity the app started (browser, installer). */
    private fun started(): Intent {
        val shadow = shadowOf(app as Application)
        eventually { shadow.peekNextStartedActivity() != null }
        return shadow.nextStartedActivity
    }

    @Test fun accountTabBalanceDiscountTopUpFeedCacheAndUpdate() {
        // Signed up through the app: a new user has the 7 折 discount to acknowledge.
        val email = "s${System.nanoTime()}@invest.example"
        runBlocking { ServiceLocator.auth.signup(email, PASSWORD, null) }
        launch(signedInAs = email).use {
            accountTab()
            node("你的折扣已调整：7 折")
            click("知道了")
            eventually { runBlocking { !ServiceLocator.docs.balance().discountChanged } }

            tap("\$20")
            val pay = started()
            assertEquals(Intent.ACTION_VIEW, pay.action)
            assertTrue(pay.dataString!!.endsWith("variant=topup-20"))
            // Nothing pays the checkout; only the test's own credit shows after a refresh, and the ack holds.
            stub.creditBalance(email, 5.0)
            click("刷新余额")
            node("\$5.00")
            gone("知道了")

            feed().performScrollTo().assertIsOn().performClick()
            feed().assertIsOff()
            eventually { runBlocking { !ServiceLocator.docs.digestFeedPref() } }

            tap("清理缓存")
            eventually { ShadowToast.getTextOfLatestToast() == "缓存已清理" }
            assertNull(runBlocking { ServiceLocator.docs.balanceFetchedAt() })

            tap("检查更新")
            node("检查中…")
            // The check's 300 ms hold is a delay on the main looper, whose clock only the test moves.
            eventually { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("新版本 1.1")).fetchSemanticsNodes().isNotEmpty() }
            // The stand-in answers under its own lock: holding it keeps the download at its start.
            synchronized(stub) {
                tap("下载并安装")
                node("下载中 0%")
            }
            val install = started()
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("org.welmenix.invest.fileprovider", install.data!!.authority)
            assertEquals('P'.code, File(app.cacheDir, "updates/" + install.data!!.lastPathSegment).readBytes()[0].toInt())
        }
    }

    @Test fun logOutAndDeleteAccountAfterConfirmLeadToLogin() {
        val email = newUser()
        launch(signedInAs = email).use {
            accountTab()
            tap("退出登录")
            node("登录你的研究台")
        }
        launch(signedInAs = email).use {
            accountTab()
            tap("注销账号")
            click("取消")
            gone("确认删除")
            tap("注销账号")
            click("确认删除")
            node("登录你的研究台")
        }
        assertTrue(runCatching { runBlocking { ServiceLocator.auth.login(email, PASSWORD) } }.isFailure)
    }

    @Test fun usageScreenShowsServerFiguresAndRetriesAfterError() {
        val email = newUser()
        // One finished screener task is the user's one usage record.
        runBlocking {
            ServiceLocator.auth.login(email, PASSWORD)
            val id = ServiceLocator.research.startScreen("低估值高分红")
            for (i in 1..20) if (ServiceLocator.research.screenTask(id).status == "done") break
        }
        val total = "%,d".format(runBlocking { ServiceLocator.docs.usage() }.usage!!.monthTotalTokens)
        launch(signedInAs = email).use {
            accountTab()
            tap("用量明细")
            node("screen · aya-stub")
            node(total)
            click("返回")
            accountTab()
            // The server cannot be reached: the screen offers retry, which loads once it is back.
            unreachable {
                tap("用量明细")
                node("用量加载失败，请重试")
            }
            click("重试")
            node("screen · aya-stub")
            gone("用量加载失败，请重试")
        }
    }

    @Test fun unsavedFeedSwitchRevertsWithNotice() {
        launch(signedInAs = newUser()).use {
            accountTab()
            unreachable {
                feed().performScrollTo().performClick()
                eventually { ShadowToast.getTextOfLatestToast() == "设置失败，请重试" }
            }
            feed().assertIsOn()
        }
    }
}
