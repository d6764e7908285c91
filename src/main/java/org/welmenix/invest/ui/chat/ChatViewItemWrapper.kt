package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** items 内容包装，委托到调用点的 item 块。 */
internal class ChatViewItemWrapper(
    private val content: @Composable () -> Unit
) {
    /**
     * content ignores the LazyItemScope receiver, so it cannot use item-scope modifiers.
     */
    @Composable
    operator fun LazyItemScope.invoke() = content()
}
