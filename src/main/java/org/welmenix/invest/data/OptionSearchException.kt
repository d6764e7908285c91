/*
 * Closed set of search failures, so a when over them can cover every case.
 */
package org.welmenix.invest.data

/** Typed failures for the option search. */
sealed class OptionSearchException(message: String) : Exception(message) {
    /**
     * A null cause yields the text "fetch failed: null".
     */
    class FetchFailed(cause: Throwable? = null) : OptionSearchException("fetch failed: ${cause?.message}")
    object NoOptions : OptionSearchException("no options")
    class OutOfBand(val lo: Double, val hi: Double) : OptionSearchException("out of band")
}
