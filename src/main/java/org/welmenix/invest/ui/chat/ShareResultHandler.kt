package org.welmenix.invest.ui.chat

import android.content.Context
import org.welmenix.invest.ui.shareMsgUrl
import org.welmenix.invest.ui.shareText

/** onResult 回调，生成分享链接并系统分享。 */
internal class ShareResultHandler(private val context: Context) : (String) -> Unit {
    override fun invoke(token: String) {
        // The token goes through shareMsgUrl, and the link is placed after the newline.
        shareText(
            context,
            "我在 Aya 上看到一段不错的解读，分享给你：\n" + shareMsgUrl(token)
        )
    }
}
