/*
 * Serializable body with one field, the id of a conversation.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareConvBody(val conversationId: String)
