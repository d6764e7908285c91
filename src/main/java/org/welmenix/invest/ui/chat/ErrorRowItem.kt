package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 错误态行内容，点击重试。 */
internal class ErrorRowItem(
    private val msg: String,
    private val vm: ChatViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() = ErrorRow(msg, remember(vm) { vm::retry })
}
