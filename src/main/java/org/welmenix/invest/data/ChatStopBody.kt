package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * 停止生成请求体。
 *
 * @param taskId 要停止的任务 ID。
 */
@Serializable
data class ChatStopBody(
    val taskId: String,
)
