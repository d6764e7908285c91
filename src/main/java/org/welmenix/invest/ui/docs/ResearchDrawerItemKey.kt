/*
 * Turns a per-document key function into an index-based one by looking up the document at that
 * index first.
 */
package org.welmenix.invest.ui.docs

import org.welmenix.invest.data.Document

internal class ResearchDrawerItemKey(
    private val key: (Document) -> Any,
    private val items: List<Document>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
