package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Share token with an optional expiry. */
@Serializable
data class ShareResponse(
    val token: String,
    val expiresAt: String? = null,
)
