/*
 * Request body carrying a single pinned flag, serialized with kotlinx.serialization.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class PinBody(val pinned: Boolean)
