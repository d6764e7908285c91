package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** digest 受け取り設定。nullable は「未設定」を意味する。 */
@Serializable
data class UserPrefs(
    val digestFeed: Boolean? = null,
    val digestEmail: Boolean? = null,
)
