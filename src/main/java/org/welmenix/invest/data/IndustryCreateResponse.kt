package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Response for creating an industry. */
@Serializable
data class IndustryCreateResponse(
    val industry: Industry,
)
