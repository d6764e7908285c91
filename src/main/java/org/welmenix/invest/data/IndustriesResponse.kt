package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Response for the industries list. */
@Serializable
data class IndustriesResponse(
    val industries: List<Industry> = emptyList(),
)
