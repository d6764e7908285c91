package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Request body for creating an industry: {"name": "<name>"}. */
@Serializable
data class IndustryCreateBody(val name: String)
