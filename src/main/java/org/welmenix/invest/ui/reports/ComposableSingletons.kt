package org.welmenix.invest.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.welmenix.invest.ui.theme.accent

/**
 * Row content kept as one top-level value, so every caller shares the same lambda instance.
 */
internal val lambda1: @Composable RowScope.() -> Unit = {
    Text("重试", color = accent)
}
