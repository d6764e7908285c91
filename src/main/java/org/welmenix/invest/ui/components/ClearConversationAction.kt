/*
 * Clears one conversation through the chat service as a suspend action, then shows a short toast
 * for success or failure.
 */
package org.welmenix.invest.ui.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import org.welmenix.invest.data.ServiceLocator

/** 清空当前对话。 */
internal class ClearConversationAction(
    private val cid: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns any error from the clear call into the failure toast instead of
        // letting it reach the caller.
        runCatching { ServiceLocator.chat.clearConversation(cid) }
            .onSuccess { Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show() }
            .onFailure { Toast.makeText(context, "清空失败", Toast.LENGTH_SHORT).show() }
    }
}
