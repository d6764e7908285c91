/*
 * Describes a serializable balance payload; every field has a default, so JSON that omits a key
 * still decodes.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * The nullable fields stay null when absent, while discount falls back to 1.0 rather than zero.
 */
@Serializable
data class BalanceResponse(
    val balance: Double = 0.0,
    val tier: String? = null,
    val className: String? = null,
    val purchasingPower: Double? = null,
    val discount: Double = 1.0,
    val enforce: Boolean = false,
    val discountChanged: Boolean = false,
    val notifiedDiscount: Double? = null,
)
