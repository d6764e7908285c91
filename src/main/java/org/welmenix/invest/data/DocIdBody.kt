/*
 * Serializable request body that carries a single document identifier.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class DocIdBody(val documentId: String)
