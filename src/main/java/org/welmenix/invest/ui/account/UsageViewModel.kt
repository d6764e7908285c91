/*
 * Exposes usage data from the docs repository as an Async state flow that starts in Loading and is
 * first fetched at construction.
 */
package org.welmenix.invest.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.DocsRepository
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.UsageResponse
import org.welmenix.invest.ui.Async

class UsageViewModel : ViewModel() {
    private val repo: DocsRepository = ServiceLocator.docs

    private val _state = MutableStateFlow<Async<UsageResponse>>(Async.Loading)
    val state: StateFlow<Async<UsageResponse>> = _state.asStateFlow()

    init {
        load()
    }

    /**
     * Call again to retry; each call resets the state to Loading before fetching, replacing any
     * earlier result or error.
     */
    fun load() {
        viewModelScope.launch {
            _state.value = Async.Loading
            _state.value = try {
                Async.Success(repo.usage())
            } catch (_: Exception) {
                Async.Error("用量加载失败，请重试")
            }
        }
    }
}
