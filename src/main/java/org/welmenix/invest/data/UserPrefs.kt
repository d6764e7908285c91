package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** digest 接收设置；null 表示「未设置」。 */
@Serializable
data class UserPrefs(
    val digestFeed: Boolean? = null,
    val digestEmail: Boolean? = null,
)
