/*
 * Request body naming a digest scope by markets, industry or tickers, plus an optional hour
 * window.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class XdigestScopeBody(
    val kind: String,
    val markets: List<String>? = null,
    val industry: String? = null,
    val tickers: List<String>? = null,
    val hours: Int? = null,
)
