package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Ответ на опрос состояния чата. */
@Serializable
data class ChatPollResponse(
    val status: String,
    val text: String = "",
    val error: String? = null,
    val messageId: String? = null
)
