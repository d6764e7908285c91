package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** TextButton 的确认文字 */
class OkLabel(private val zh: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        Text(xt(zh, "common.ok"))
    }
}
