package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение чата. */
@Serializable
data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null
)
