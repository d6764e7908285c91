package org.welmenix.invest.ui.chat

import androidx.compose.runtime.MutableState

/** 打开清空确认对话框。 */
internal class ClearConfirmAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // This only raises the flag, so nothing is cleared here and repeated taps are harmless.
        state.value = true
    }
}
