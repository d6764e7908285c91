package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Encodes as {"conversationId": ...}; private, so only usable within this file.
 */
@Serializable private data class ClearConvBody(val conversationId: String)
