package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; serializes as one boolean field, chatEnabled.
 */
@Serializable
private data class ChatEnabledBody(val chatEnabled: Boolean)
