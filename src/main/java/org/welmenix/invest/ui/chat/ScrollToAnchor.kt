package org.welmenix.invest.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** 跳转到锚点项。 */
internal suspend fun scrollToAnchor(listState: LazyListState, target: Int) {
    // As with scrollToTarget, target is not adjusted and must be non-negative.
    listState.animateScrollToItem(target)
}
