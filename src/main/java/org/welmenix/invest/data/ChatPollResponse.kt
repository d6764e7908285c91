package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** 聊天状态轮询的响应。 */
@Serializable
data class ChatPollResponse(
    val status: String,
    val text: String = "",
    val error: String? = null,
    val messageId: String? = null
)
