package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/** 滚到最新消息项（前导项之后的末尾）。 */
internal suspend fun scrollToLatest(listState: LazyListState, leadingItems: Int, messages: State<List<UiMessage>>) {
    // For example, 1 leading item and 5 messages give index 6, one past the last message.
    listState.animateScrollToItem(messages.value.size + leadingItems)
}
