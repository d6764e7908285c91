package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Serializes as one boolean field, chatEnabled.
 */
@Serializable
data class ChatEnabledBody(val chatEnabled: Boolean)
