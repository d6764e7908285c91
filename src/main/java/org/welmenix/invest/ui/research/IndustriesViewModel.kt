/*
 * Mirrors the repository's observed industry list into a StateFlow that starts as Loading until
 * the first emission. Refresh, create and delete run in viewModelScope with failures caught and
 * dropped, so the list changes only when the observed flow emits.
 */
package org.welmenix.invest.ui.research

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.Industry
import org.welmenix.invest.data.IndustryRepository
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

class IndustriesViewModel : ViewModel() {
    private val repo: IndustryRepository = ServiceLocator.industry
    private val _state = MutableStateFlow<Async<List<Industry>>>(Async.Loading)
    val state: StateFlow<Async<List<Industry>>> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.observeIndustries().collect { _state.value = it }
        }
    }

    fun load() {
        viewModelScope.launch { runCatching { repo.refreshIndustries() } }
    }

    fun create(name: String, onCreated: () -> Unit) {
        val cleaned = name.trim()
        // Names under two characters after trimming, such as " a ", are ignored and onCreated is
        // not called.
        if (cleaned.length < 2) return
        viewModelScope.launch {
            runCatching { repo.create(cleaned) }
                .onSuccess { _ ->
                    onCreated()
                    // Runs after onCreated, so the caller's callback fires before the refresh
                    // request starts.
                    load()
                }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch { runCatching { repo.delete(id) } }
    }
}
