package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Snapshot of a chat request, persisted locally. `partial` holds the
 * accumulated reply text seen so far.
 */
@Serializable
data class ChatDraft(
    val taskId: String,
    val userId: String,
    val userText: String,
    val asstId: String,
    val partial: String = "",
)
