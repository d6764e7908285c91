package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * 发送聊天消息的响应。
 *
 * @param taskId 任务 ID。
 */
@Serializable
data class ChatSendResponse(
    val taskId: String,
)
