package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** 会话消息列表的响应 body(缺省时为空列表) */
@Serializable
data class MessagesResponse(val messages: List<ChatMessage> = emptyList())
