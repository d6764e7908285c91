/*
 * Serializable record where only symbol is required; decoding fills absent fields with null.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenResultItem(
    val symbol: String,
    val name: String? = null,
    val market: String? = null,
    val metrics: String? = null,
    val reason: String? = null,
)
