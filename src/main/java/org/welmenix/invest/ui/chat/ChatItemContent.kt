/*
 * Renders one chat row: it looks up the message by index and gives non-empty assistant replies a
 * share action. It then hands MessageBubble that action, the document-open callback and a clear
 * action bound to the shared confirm-dialog flag.
 */
package org.welmenix.invest.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatItemContent(
    private val items: List<UiMessage>,
    private val vm: ChatViewModel,
    private val context: Context,
    private val onOpenDoc: (String) -> Unit,
    private val showClearConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the row count must
        // match items.size.
        val m = items[index]
        // Only non-empty assistant replies get the extra action.
        val extra: (() -> Unit)? =
            if (m.role == "assistant" && m.text.isNotEmpty()) {
                ShareMessageAction(vm, m, context)
            } else {
                null
            }
        MessageBubble(
            m,
            extra,
            onOpenDoc,
            ClearConfirmAction(showClearConfirm),
        )
    }
}
