/*
 * Adapts an item-based contentType function to the index-based form a lazy list calls.
 */
package org.welmenix.invest.ui.components

/**
 * LazyListScope.items 的 contentType 提供器：按下标取条目再交给 `contentType`。
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
