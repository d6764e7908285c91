/*
 * Serializable tag with a required id and name; a missing color decodes as null.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class TickerTag(
    val id: String,
    val name: String,
    val color: String? = null,
)
