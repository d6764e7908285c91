/*
 * Exposes one ticker's detail as a state flow that starts as Loading and then takes every value
 * the repository's detail stream emits; load only asks the repository to refresh.
 */
package org.welmenix.invest.ui.ticker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.TickerDetailResponse
import org.welmenix.invest.data.WatchlistRepository
import org.welmenix.invest.ui.Async

class TickerDetailViewModel(private val tickerId: String) : ViewModel() {
    private val repo: WatchlistRepository = ServiceLocator.watchlist

    private val _state = MutableStateFlow<Async<TickerDetailResponse>>(Async.Loading)
    val state: StateFlow<Async<TickerDetailResponse>> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Collection lasts until viewModelScope is cancelled.
            repo.observeDetail(tickerId).collect { cached -> _state.value = cached }
        }
    }

    fun load() {
        // Exceptions from the refresh are caught and dropped, and state is never set here.
        viewModelScope.launch { runCatching { repo.refreshDetail(tickerId) } }
    }
}
