/*
 * Wraps one Document for serialization under a top-level document key.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentResponse(val document: Document)
