package org.welmenix.invest.ui.chat

import android.content.Context

/** 消息气泡的分享回调。 */
internal class ShareMessageAction(
    private val vm: ChatViewModel,
    private val m: UiMessage,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // A new handler is built on each tap, capturing the current context.
        vm.shareMessage(m.id, ShareResultHandler(context))
    }
}
