/*
 * Task content-type function that discards every input and returns null.
 */
package org.welmenix.invest.ui.screener

internal val NullTaskContentType: (Any) -> Any? = { null }
