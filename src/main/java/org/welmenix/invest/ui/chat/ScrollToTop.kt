package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** 滚动到首项。 */
internal suspend fun scrollToTop(listState: LazyListState) {
    // This suspends until the animation ends, and cancelling the coroutine stops the scroll.
    listState.animateScrollToItem(0)
}
