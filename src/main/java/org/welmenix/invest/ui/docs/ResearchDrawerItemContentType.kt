/*
 * Maps a list index to its document, then applies the per-item content-type function to that
 * document.
 */
package org.welmenix.invest.ui.docs

import org.welmenix.invest.data.Document

internal class ResearchDrawerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Document>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
