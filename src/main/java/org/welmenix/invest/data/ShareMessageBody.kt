/*
 * Serializable body with one field, the id of a message.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareMessageBody(val messageId: String)
