/*
 * Holds one required conversationId string, which kotlinx.serialization maps to and from
 * serialized data.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class GeneralConversationResponse(val conversationId: String)
