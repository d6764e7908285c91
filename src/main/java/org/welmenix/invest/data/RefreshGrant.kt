/*
 * Serializable value carrying one refresh token, encoded under the serial name refresh_token.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshGrant(
    @SerialName("refresh_token") val refreshToken: String,
)
