/*
 * Keeps the ticker the user opened and its conversation id as Compose state, which the UI
 * observes. The id is looked up in viewModelScope.
 */
package org.welmenix.invest.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker

/**
 * Home 屏状态 holder。这里只 cache 当前点开的 ticker 及其对话。
 */
class HomeViewModel : ViewModel() {
    var activeTicker: Ticker? by mutableStateOf(null)
        private set
    var activeConversationId: String? by mutableStateOf(null)
        private set
    var resolving by mutableStateOf(false)
        private set

    /**
     * Sets the ticker and clears the previous conversation at once, so the old one is never shown
     * under the new ticker. A failed lookup gives a null id instead of an error, and onReady still
     * runs.
     */
    fun openTicker(ticker: Ticker, onReady: () -> Unit) {
        activeTicker = ticker
        activeConversationId = null
        viewModelScope.launch {
            resolving = true
            val conversationId =
                runCatching { ServiceLocator.watchlist.detail(ticker.id).conversationId }
                    .getOrNull()
            // Another ticker opened meanwhile: its own lookup sets the conversation and ends resolving.
            if (activeTicker !== ticker) return@launch
            activeConversationId = conversationId
            resolving = false
            onReady()
        }
    }

    /**
     * Derived from activeTicker, so Compose readers also recompose when it changes.
     */
    val activeSymbol: String? get() = activeTicker?.symbol
}
