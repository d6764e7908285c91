/*
 * Turns a per-citation key function into an index lookup over items; an index outside items
 * throws.
 */
package org.welmenix.invest.ui.docs

import org.welmenix.invest.data.Citation

// 按下标取出条目，再用 key 求其键。
internal class CitationItemKey(private val key: (Citation) -> Any, private val items: List<Citation>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
