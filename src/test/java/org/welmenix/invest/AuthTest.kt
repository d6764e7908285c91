package org.welmenix.invest

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** J2 log in and J3 sign up with an invite code, from the app's start (onboarding skipped). */
@Config(qualifiers = "w411dp-h914dp") // a phone tall enough for the whole signup form
class AuthTest : AppTest() {
    @Before fun tourSeen() {
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tour_seen", true).commit()
    }

    /** Fills the form's fields in order: email, password(, confirmation, invite code). */
    private fun type(vararg values: String) =
        values.forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }

    private fun fromStart(body: () -> Unit) = launch().use { click("跳过"); node("登录你的研究台"); body() }

    @Test fun logInShowsHome() = fromStart {
        type(DEMO, PASSWORD)
        click("登录")
        node("AAPL", substring = true)
        gone("登录你的研究台")
        // Logged out, another user's login shows that user's own (empty) watchlist.
        click("我")
        click("退出登录")
        type(newUser(), PASSWORD)
        click("登录")
        node("还没有自选标的", substring = true)
    }

    @Test fun signUpWithInviteCodeShowsHome() = fromStart {
        click("没有账号？注册")
        type("new-${System.nanoTime()}@invest.example", PASSWORD, PASSWORD, "aya-2026")
        click("注册并登录")
        // The watchlist loads for the new user (no 401 left after signup's logged-out call).
        node("还没有自选标的", substring = true)
    }

    @Test fun errorsShowAndStayOnForm() = fromStart {
        click("登录")
        node("请输入邮箱和密码")
        type(DEMO, "wrong-password")
        click("登录")
        node("邮箱或密码错误")
        node("登录你的研究台")
        click("没有账号？注册")
        type("bad-${System.nanoTime()}@invest.example", PASSWORD, PASSWORD, "NOPE-1")
        click("注册并登录")
        node("邀请码无效")
        node("创建你的研究台")
    }
}
