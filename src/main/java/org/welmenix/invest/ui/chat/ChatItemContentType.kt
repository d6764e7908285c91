/*
 * Turns a row index into the content type of the message at that index.
 */
package org.welmenix.invest.ui.chat

internal class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<UiMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
