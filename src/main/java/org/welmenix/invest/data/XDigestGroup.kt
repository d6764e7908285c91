package org.welmenix.invest.data

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * An absent id gets a fresh random UUID on each construction or decode.
 */
@Serializable
data class XDigestGroup(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var tickerIds: MutableList<String> = mutableListOf()
) {
    /** The name shown in the move menu. */
    val title: String get() = name

    /**
     * The catch-all group of tickers without a known industry (Ticker.industryGroupName's
     * fallback). The digest sheet regroups its members by industry each time it opens.
     */
    val companyGroup: Boolean get() = name == "综合/其他" || name == "Other"
}
