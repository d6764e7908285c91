package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Encodes as {"conversationId": ...}.
 */
@Serializable data class ClearConvBody(val conversationId: String)
