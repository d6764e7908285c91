/*
 * Holds the screener screen's state: the list of past screen tasks from the research repository
 * and the set of symbols added to the watchlist from this screen. Each action launches its own
 * coroutine in viewModelScope, and a repository call that throws is caught by runCatching, so
 * state stays unchanged. A delete removes the row from the local list rather than fetching the
 * list again.
 */
package org.welmenix.invest.ui.screener

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ResearchRepository
import org.welmenix.invest.data.ScreenTask
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.WatchlistRepository

class ScreenerViewModel : ViewModel() {
    private val watchlist: WatchlistRepository = ServiceLocator.watchlist
    private val research: ResearchRepository = ServiceLocator.research

    /**
     * Starts empty and is never loaded from the watchlist repository, so it only lists symbols
     * added through this ViewModel.
     */
    private val _added = MutableStateFlow<Set<String>>(emptySet())
    val added: StateFlow<Set<String>> = _added.asStateFlow()

    private val _history = MutableStateFlow<List<ScreenTask>>(emptyList())
    val history: StateFlow<List<ScreenTask>> = _history.asStateFlow()

    /** The last reload: a delete cancels it, since a list fetched before the delete would bring the row back. */
    private var reload: Job? = null

    init { reloadHistory() }

    fun reloadHistory() {
        reload = viewModelScope.launch {
            // On failure the previous list stays on screen.
            runCatching { research.screenList() }
                .onSuccess { _history.value = it }
        }
    }

    fun deleteHistory(taskId: String) {
        viewModelScope.launch {
            // The reload is cancelled only after the server delete succeeds, then the row is
            // filtered out locally; for example, history [a, b] after deleting b becomes [a].
            runCatching { research.deleteScreen(taskId) }
                .onSuccess { reload?.cancel(); _history.value = _history.value.filter { it.id != taskId } }
        }
    }

    fun addToWatchlist(symbol: String, name: String?) {
        viewModelScope.launch {
            // Since this is a set, adding the same symbol twice leaves one entry.
            runCatching { watchlist.add(symbol, name) }
                .onSuccess { _added.value = _added.value + symbol }
        }
    }
}
