/*
 * Serializable reply carrying a required id; provider may be absent and then stays null.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ResearchStartResponse(val id: String, val provider: String? = null)
