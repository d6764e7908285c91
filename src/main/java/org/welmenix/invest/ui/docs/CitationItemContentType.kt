/*
 * Turns a per-citation contentType function into the index-based lookup that lazy lists use,
 * reading from items.
 */
package org.welmenix.invest.ui.docs

import org.welmenix.invest.data.Citation

// 按下标取出条目，再用 contentType 求其类型。
internal class CitationItemContentType(private val contentType: (Citation) -> Any?, private val items: List<Citation>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
