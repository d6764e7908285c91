package org.welmenix.invest.ui.chat

/** 按下标取项并返回其 key。 */
internal class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * items[i] throws when i is out of range, and the keys must be unique across items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
