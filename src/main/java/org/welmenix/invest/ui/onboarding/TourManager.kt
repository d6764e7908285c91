/*
 * Runs a step-by-step onboarding tour from Compose state. startIfNeeded sets step to 0 unless the
 * tour_seen preference is already true. next moves through steps. finish resets step to -1 and
 * saves tour_seen, so later startIfNeeded calls leave the tour off.
 */
package org.welmenix.invest.ui.onboarding

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** 单例导览状态。-1 = 未启动；0..n-1 = 步骤；最后一步之后 next 结束导览。 */
object TourManager {
    data class Step(val key: String, val title: String, val body: String)

    val step = mutableIntStateOf(-1)

    /** 高亮目标的屏幕坐标，按步骤 key 索引。 */
    val anchors = mutableStateMapOf<String, Rect>()

    val steps = listOf(
        Step("addTicker", "添加自选", "点这里搜索并添加你关注的标的，热度会随你的研究自动排序。"),
        Step("tabChat", "Chat 研究台", "与标的对话、生成深度报告、管理资料，都在这里。"),
        Step("tabGeneral", "通用研究", "选股、行业研究与自由对话——不依赖具体标的。"),
    )

    fun startIfNeeded(context: Context) {
        val p = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        if (!p.getBoolean("tour_seen", false)) step.intValue = 0
    }

    fun next(context: Context) {
        // With three steps, calling next at step 2 finishes the tour instead of moving to 3, so
        // step never indexes past the list.
        if (step.intValue >= steps.size - 1) finish(context) else step.intValue++
    }

    fun finish(context: Context) {
        step.intValue = -1
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("tour_seen", true).apply()
    }
}
