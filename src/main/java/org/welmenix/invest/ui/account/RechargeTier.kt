package org.welmenix.invest.ui.account

/**
 * usd holds whole dollars; popular stays false unless a tier sets it.
 */
private data class RechargeTier(val usd: Int, val variantId: String, val popular: Boolean = false)
