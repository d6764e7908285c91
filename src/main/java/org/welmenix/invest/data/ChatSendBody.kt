package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * 发送聊天消息的请求体。
 *
 * @param conversationId 会话 ID。
 * @param text 用户输入文本。
 * @param documentId 文档 ID，可为空。
 * @param attachmentDocIds 附加文档 ID 列表，默认为空。
 */
@Serializable
data class ChatSendBody(
    val conversationId: String,
    val text: String,
    val documentId: String? = null,
    val attachmentDocIds: List<String> = emptyList(),
)
