package org.welmenix.invest.ui.chat

/** items 的默认 contentType，固定返回 null。 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same default content type, so any composition can be
     * reused.
     */
    override fun invoke(x: Any?): Nothing? = null
}
