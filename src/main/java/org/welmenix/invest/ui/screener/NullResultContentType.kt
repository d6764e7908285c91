/*
 * Content-type function that ignores its argument and always returns null.
 */
package org.welmenix.invest.ui.screener

internal val NullResultContentType: (Any) -> Any? = { null }
