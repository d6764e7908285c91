/*
 * Holds one required documentId string, which kotlinx.serialization maps to and from serialized
 * data.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class EarningsStartResponse(val documentId: String)
