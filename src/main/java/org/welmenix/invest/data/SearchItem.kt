/*
 * Serializable search hit where only symbol is required; name and market default to null.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchItem(
    val symbol: String,
    val name: String? = null,
    val market: String? = null,
)
