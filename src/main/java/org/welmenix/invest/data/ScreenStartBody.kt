/*
 * Request body for starting a screen, with depth defaulting to "fast".
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenStartBody(val query: String, val depth: String = "fast")
