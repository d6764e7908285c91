/*
 * Holds a list of Documents; an absent documents field decodes as empty.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentsResponse(val documents: List<Document> = emptyList())
