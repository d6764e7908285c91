package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Response for signup. */
@Serializable
data class SignupResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
