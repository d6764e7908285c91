package org.welmenix.invest.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.welmenix.invest.ui.theme.ink3

/** 消息列表的头部行。 */
internal class ChatViewHeader(
    private val title: String,
    private val messages: State<List<UiMessage>>
) {
    /**
     * 头部行内容：标题 · 消息条数。
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading messages.value here makes the header recompose whenever the list State changes.
        // For example, title "对话" with 3 messages renders "对话 · 3 条消息". The count covers every list
        // entry.
        Text(
            "$title · ${messages.value.size} 条消息",
            color = ink3, style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 2.dp),
        )
    }
}
