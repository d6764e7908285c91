/*
 * Carries one required variantId string, which kotlinx.serialization encodes and decodes under
 * that field name.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutBody(
    val variantId: String,
)
