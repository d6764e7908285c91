/*
 * Models one ticker record decoded from JSON with snake_case keys, where absent optional fields
 * fall back to null, zero or an empty list, and derives a prefix-free symbol and an uppercase
 * market code from the raw symbol.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Ticker(
    val id: String,
    val symbol: String,
    val name: String? = null,
    @SerialName("name_en") val nameEn: String? = null,
    val notes: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("pinned_at") val pinnedAt: String? = null,
    val heat: Int = 0,
    val delta: Int = 0,
    val tags: List<TickerTag> = emptyList(),
    @SerialName("industry_group") val industryGroup: String? = null,
    @SerialName("industry_group_zh") val industryGroupZh: String? = null,
    @SerialName("industry_group_en") val industryGroupEn: String? = null,
) {
    /**
     * Removes one leading market prefix regardless of case, e.g. "HK.00700" becomes "00700"; other
     * symbols come back unchanged.
     */
    val displaySymbol: String get() = symbol.replace(Regex("^(us|hk|sh|sz|bj)\\.", RegexOption.IGNORE_CASE), "")
    /**
     * Yields that prefix uppercased, e.g. "sh.600000" gives "SH", or null when no listed prefix
     * starts the symbol.
     */
    val market: String? get() = Regex("^(us|hk|sh|sz|bj)\\.", RegexOption.IGNORE_CASE)
        .find(symbol)?.groupValues?.get(1)?.uppercase()

    /** Pick the localized industry name; fall back to a generic "Other" in the same language. */
    fun industryGroupName(zh: Boolean): String =
        if (zh) industryGroupZh ?: "综合/其他" else industryGroupEn ?: "Other"
}
