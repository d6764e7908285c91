/*
 * Walks the three-step coach tour on Home, once through to the end and once by skipping. Both
 * times a later launch that keeps the session must not show it again.
 */
package org.welmenix.invest

import org.junit.After
import org.junit.Test
import org.welmenix.invest.ui.onboarding.TourManager

/** J4: the coach tour's three steps on Home; finished or skipped, it is not shown again. */
class CoachTourTest : AppTest() {
    @After fun endTour() { TourManager.step.intValue = -1 } // the tour state is process-wide

    /** The next launch (session kept) shows Home without the tour. */
    private fun relaunchWithoutTour() = launch().use {
        node("Chat")
        compose.waitForIdle()
        // Waiting for idle first gives the tour a chance to appear before its absence is asserted.
        gone("1/3", substring = true)
    }

    @Test fun tourStepsThenNotAgain() {
        launch(signedInAs = newUser(), tourSeen = false).use {
            node("1/3 · 添加自选")
            click("下一步")
            node("2/3 · Chat 研究台")
            click("下一步")
            node("3/3 · 通用研究")
            click("完成")
            gone("3/3", substring = true)
        }
        relaunchWithoutTour()
    }

    @Test fun skipEndsTour() {
        launch(signedInAs = newUser(), tourSeen = false).use {
            node("1/3 · 添加自选")
            click("跳过")
            gone("1/3", substring = true)
        }
        relaunchWithoutTour()
    }
}
