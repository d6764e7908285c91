/*
 * Requests a share token for one conversation, builds the share URL from it and opens the system
 * share sheet, titled with the ticker's display symbol; any failure shows a toast instead.
 */
package org.welmenix.invest.ui.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.ui.shareConvUrl
import org.welmenix.invest.ui.shareText

/**
 * 分享对话 → 用返回的 token 组装 `shareConvUrl` 链接 → 系统分享 sheet。
 */
internal class ShareConversationAction(
    private val cid: String,
    private val context: Context,
    private val ticker: Ticker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The share sheet opens only after the token request succeeds; the ticker feeds only the
        // title, while the link depends only on the returned token.
        runCatching { ServiceLocator.chat.shareConversation(cid) }
            .onSuccess { link ->
                shareText(
                    context,
                    shareConvUrl(link.token),
                    "${ticker.displaySymbol} 对话",
                )
            }
            .onFailure { Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show() }
    }
}
