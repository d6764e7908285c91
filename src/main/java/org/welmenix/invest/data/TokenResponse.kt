/*
 * Maps a snake_case JSON token reply onto Kotlin fields; TokenStore.save keeps only the access and
 * refresh tokens.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without expires_in or token_type still decodes, with 3600 and "bearer" in their place.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long = 3600,
    @SerialName("token_type") val tokenType: String = "bearer",
)
