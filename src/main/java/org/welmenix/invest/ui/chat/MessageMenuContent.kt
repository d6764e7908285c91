/*
 * Builds a message's dropdown menu inside a ColumnScope: a copy item is always shown, and a clear
 * item is shown only when onClear is non-null. Each click first sets the shared menuShown flag to
 * false and then runs its action.
 */
package org.welmenix.invest.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Message menu: copy + optional clear; clear only when [onClear] is provided. */
internal class MessageMenuContent(
    private val context: Context,
    private val message: UiMessage,
    private val onClear: (() -> Unit)?,
    private val menuShown: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text(copyLabel()) },
            onClick = {
                menuShown.value = false
                copyText(context, message)
            },
        )
        // Because onClear is a val, the smart cast lets the click handler call it without another
        // null check.
        if (onClear != null) {
            DropdownMenuItem(
                text = { Text(clearLabel()) },
                onClick = {
                    menuShown.value = false
                    onClear.invoke()
                },
            )
        }
    }
}
