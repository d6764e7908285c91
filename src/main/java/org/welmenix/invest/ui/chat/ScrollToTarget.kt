package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * 跳转到目标项。
 */
internal suspend fun scrollToTarget(listState: LazyListState, target: Int) {
    // target is used unadjusted as a list index and must be non-negative.
    listState.animateScrollToItem(target)
}
