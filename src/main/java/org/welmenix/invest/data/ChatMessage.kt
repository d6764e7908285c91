package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 聊天消息。 */
@Serializable
data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null
)
