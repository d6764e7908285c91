package org.welmenix.invest.data

import kotlinx.serialization.Serializable

// ─────────── 行业工作台会话 ───────────

/** 打开/获取某行业工作台会话所需的最小信息 */
@Serializable
data class IndustryWorkbench(
    val industry: Industry,
    val conversationId: String,
)
