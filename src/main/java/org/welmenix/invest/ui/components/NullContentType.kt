package org.welmenix.invest.ui.components

/**
 * LazyListScope.items 的默认 contentType 提供器：对任何条目都返回 null。
 */
object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
