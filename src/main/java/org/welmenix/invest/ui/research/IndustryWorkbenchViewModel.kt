/*
 * Tracks one industry's workbench by collecting the repository's observed stream for industryId
 * into a StateFlow that starts as Loading. load only requests a refresh; its result reaches state
 * through that same collection, and refresh failures are caught and dropped.
 */
package org.welmenix.invest.ui.research

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.IndustryRepository
import org.welmenix.invest.data.IndustryWorkbench
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

class IndustryWorkbenchViewModel(private val industryId: String) : ViewModel() {
    private val repo: IndustryRepository = ServiceLocator.industry
    private val _state = MutableStateFlow<Async<IndustryWorkbench>>(Async.Loading)
    val state: StateFlow<Async<IndustryWorkbench>> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.observeWorkbench(industryId).collect {
                // Success data is asserted non-null with !!, narrowing the repository's value to
                // IndustryWorkbench; Error and Loading pass through unchanged.
                _state.value = when (it) {
                    is Async.Success -> Async.Success(it.data!!)
                    is Async.Error -> it
                    Async.Loading -> Async.Loading
                }
            }
        }
    }

    fun load() {
        viewModelScope.launch { runCatching { repo.refreshWorkbench(industryId) } }
    }
}
