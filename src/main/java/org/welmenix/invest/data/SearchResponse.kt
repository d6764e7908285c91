/*
 * Serializable search result list; when items is absent, decoding yields an empty list.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val items: List<SearchItem> = emptyList(),
)
