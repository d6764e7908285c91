package org.welmenix.invest.data.local

/**
 * Per-topic "fresh enough" windows, in milliseconds.
 */
object CachePolicy {
    const val WATCHLIST = 60_000L          // 1 min
    const val BALANCE = 300_000L           // 5 min
    const val TICKER_DETAIL = 60_000L      // 1 min
    const val REPORT_VERSIONS = 60_000L    // 1 min
    const val INDUSTRIES = 300_000L        // 5 min
    const val INDUSTRY_WORKBENCH = 60_000L // 1 min
    const val DOCS = 30_000L               // 30 s
    const val MESSAGES = 30_000L           // 30 s

    /**
     * The boundary counts as stale. With fetchedAt 0 and a 60_000 ttl, the entry is stale at now =
     * 60_000. A now earlier than fetchedAt reads as fresh.
     */
    fun isStale(fetchedAt: Long?, ttl: Long, now: Long): Boolean =
        fetchedAt == null || now - fetchedAt >= ttl
}
