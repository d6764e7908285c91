package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** 用户自建的行业。 */
@Serializable
data class Industry(
    val id: String,
    val name: String,
)
