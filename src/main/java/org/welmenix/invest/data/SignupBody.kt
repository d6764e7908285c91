package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Request body for signup. */
@Serializable
data class SignupBody(
    val email: String,
    val password: String,
    val inviteCode: String? = null,
)
