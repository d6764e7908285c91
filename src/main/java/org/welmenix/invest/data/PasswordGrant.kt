package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Request body for a password grant. */
@Serializable
data class PasswordGrant(val email: String, val password: String)
