/*
 * Adapts an item-based key function to the index-based form a lazy list calls.
 */
package org.welmenix.invest.ui.components

/**
 * LazyListScope.items 的 key 提供器：按下标取条目再交给 `key`。
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
