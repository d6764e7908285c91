package org.welmenix.invest.ui.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.welmenix.invest.ui.theme.danger

private class AccountScreenDeleteAction(
    private val vm: AccountViewModel,
    private val onLogout: () -> Unit,
    private val deleting: State<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val isDeleting = deleting.value
        // Rebuilt only when vm or onLogout changes, so recomposition reuses the same click
        // handler.
        val onClick = remember(vm, onLogout) {
            {
                vm.deleteAccount {
                    // Close the confirmation dialog before leaving the account
                    showDeleteConfirm.value = false
                    onLogout()
                }
            }
        }
        // Disabled while a deletion runs, so repeated taps cannot start a second delete.
        TextButton(
            onClick = onClick,
            enabled = !isDeleting
        ) {
            Text(if (deleting.value) "删除中…" else "确认删除", color = danger)
        }
    }
}
