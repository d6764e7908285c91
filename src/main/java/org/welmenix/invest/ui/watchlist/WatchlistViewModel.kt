package org.welmenix.invest.ui.watchlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.welmenix.invest.data.DirectPrices
import org.welmenix.invest.data.DirectSearch
import org.welmenix.invest.data.LiteQuote
import org.welmenix.invest.data.SearchItem
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.ui.Async

class WatchlistViewModel : ViewModel() {
    private val repo = ServiceLocator.watchlist

    private val _state = MutableStateFlow<Async<List<Ticker>>>(Async.Loading)
    val state: StateFlow<Async<List<Ticker>>> = _state.asStateFlow()

    // Latest quotes keyed by symbol, refreshed from the direct batch quote
    // source whenever the watchlist emits a successful list.
    private val _quotes = MutableStateFlow<Map<String, LiteQuote>>(emptyMap())
    val quotes: StateFlow<Map<String, LiteQuote>> = _quotes.asStateFlow()

    private val _searchResults = MutableStateFlow<List<SearchItem>>(emptyList())
    val searchResults: StateFlow<List<SearchItem>> = _searchResults.asStateFlow()
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    init {
        // Bind to the reactive watchlist flow. Every successful emission
        // re-drives a quote refresh so prices follow the latest list.
        viewModelScope.launch {
            repo.observeWatchlist().collect { async ->
                _state.value = async
                // Loading and error emissions still replace the state but leave the current quotes
                // as they are.
                if (async is Async.Success) {
                    refreshQuotes(async.data.map { it.symbol })
                }
            }
        }
    }

    private var quotesJob: Job? = null
    private var searchJob: Job? = null

    private fun refreshQuotes(symbols: List<String>) {
        // An empty watchlist makes no request and keeps the previous quote map.
        if (symbols.isEmpty()) return
        // A batch for an older list must not land after this one.
        quotesJob?.cancel()
        quotesJob = viewModelScope.launch {
            // A failed batch is ignored, so the last quotes stay shown.
            runCatching { DirectPrices.batchQuotes(symbols) }
                .onSuccess { fresh ->
                    // Only replace the map when the batch returned something,
                    // so an empty result keeps the last-good values.
                    if (fresh.isNotEmpty()) _quotes.value = fresh
                }
        }
    }

    fun searchAdd(q: String) {
        // A new or blank query ends the search still running; a blank one clears results without a request.
        searchJob?.cancel()
        if (q.isBlank()) { _searchResults.value = emptyList(); _searching.value = false; return }
        searchJob = viewModelScope.launch {
            _searching.value = true
            // Direct search first; fall back to the server search only when
            // it returns nothing (or fails).
            val direct = runCatching { DirectSearch.search(q.trim()) }.getOrElse { emptyList() }
            ensureActive()
            if (direct.isNotEmpty()) {
                _searchResults.value = direct
                _searching.value = false
                return@launch
            }
            val server = runCatching { repo.search(q) }.getOrElse { emptyList() }
            ensureActive()
            _searchResults.value = server
            _searching.value = false
        }
    }

    fun addTicker(item: SearchItem, onDone: () -> Unit) {
        viewModelScope.launch {
            // On failure the search results stay and onDone is never called.
            runCatching { repo.add(item.symbol, item.name) }
                .onSuccess {
                    _searchResults.value = emptyList()
                    onDone()
                    load()
                }
        }
    }

    fun togglePin(ticker: Ticker) {
        viewModelScope.launch {
            // A null pinnedAt means unpinned, so this pins the ticker; otherwise it unpins it. The
            // list reloads only if the call succeeds.
            runCatching { repo.pin(ticker.id, ticker.pinnedAt == null) }.onSuccess { load() }
        }
    }

    fun remove(ticker: Ticker) {
        viewModelScope.launch {
            runCatching { repo.remove(ticker.id) }.onSuccess { load() }
        }
    }

    fun load() {
        // Failures are dropped here. The refreshed list reaches the UI through the
        // observeWatchlist collector in init, not through this call.
        viewModelScope.launch { runCatching { repo.refreshWatchlist() } }
    }
}
