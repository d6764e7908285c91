/*
 * Checks that the first-launch slides lead to login after skipping, and that this is remembered,
 * so a second launch goes straight to login without the skip button.
 */
package org.welmenix.invest

import org.junit.Test

/** J1: first launch shows the slides; 跳过 leads to login, and the next launch skips onboarding. */
class OnboardingTest : AppTest() {
    @Test fun firstLaunchShowsSlidesThenLoginAndNotAgain() {
        launch().use {
            node("你的 AI 投研工作台", substring = true)
            click("下一步")
            node("全景报告，一键生成")
            click("跳过")
            node("登录", substring = true)
        }
        launch().use {
            node("登录", substring = true)
            gone("跳过")
        }
    }
}
