/*
 * Holds the sign-in form as Compose-observable state and submits it through the shared auth
 * service. submit chooses login or signup from isSignup. Each path checks the fields locally, sets
 * error and stops on the first failure, then passes a suspend call to run, which launches it and
 * reports the outcome through loading and error.
 */
package org.welmenix.invest.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ApiException
import org.welmenix.invest.data.ServiceLocator

class AuthViewModel : ViewModel() {
    private val auth = ServiceLocator.auth

    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var inviteCode by mutableStateOf("")

    var isSignup by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun toggleMode() {
        isSignup = !isSignup
        error = null
    }

    fun submit(onSuccess: () -> Unit) {
        if (isSignup) signup(onSuccess) else login(onSuccess)
    }

    private fun login(onSuccess: () -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            error = "请输入邮箱和密码"; return
        }
        run(onSuccess) { auth.login(email, password) }
    }

    private fun signup(onSuccess: () -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            error = "请输入邮箱和密码"; return
        }
        // Only signup checks length, so a 7-character password stops here without a request.
        if (password.length < 8) {
            error = "密码至少 8 位"; return
        }
        if (password != confirmPassword) {
            error = "两次输入的密码不一致"; return
        }
        run(onSuccess) { auth.signup(email, password, inviteCode) }
    }

    /**
     * onSuccess runs only if block returns normally. An ApiException shows its own message, any
     * other exception a generic one, and finally always clears loading.
     */
    private fun run(onSuccess: () -> Unit, block: suspend () -> Unit) {
        viewModelScope.launch {
            loading = true; error = null
            try { block(); onSuccess() }
            catch (e: ApiException) { error = e.message }
            catch (e: Exception) { error = "网络异常，请重试" }
            finally { loading = false }
        }
    }
}
