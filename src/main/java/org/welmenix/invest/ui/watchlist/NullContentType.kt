package org.welmenix.invest.ui.watchlist

/**
 * Default per-item lambda of `items`; always yields null.
 */
internal object NullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?) = null
}
