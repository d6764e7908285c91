/*
 * Both fields default to null, so kotlinx.serialization accepts input that omits url, error or
 * both.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val url: String? = null,
    val error: String? = null,
)
