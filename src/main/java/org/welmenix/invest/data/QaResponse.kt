/*
 * Serializable wrapper for QaMessage values; an absent messages field decodes as an empty list.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class QaResponse(
    val messages: List<QaMessage> = emptyList(),
)
