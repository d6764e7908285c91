/*
 * Shows one ticker's detail page: a back button, then a body chosen by the view model's load
 * state, which is a spinner, an error with retry, or the loaded content. Once loaded, a header
 * shows the ticker's name and market code, and two tabs switch between a chat and a documents
 * pane. Both panes are bound to the conversation id from the loaded response. Opening a report is
 * passed up to the caller along with that conversation id.
 */
package org.welmenix.invest.ui.ticker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.TickerDetailResponse
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.chat.ChatView
import org.welmenix.invest.ui.components.BackButton
import org.welmenix.invest.ui.docs.DocumentsPane
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3

/**
 * Per-ticker drill-in: Chat | Documents tabs scoped to the ticker's
 * conversation.
 */
@Composable
fun TickerDetailScreen(
    tickerId: String,
    onBack: () -> Unit,
    onOpenReport: (Document, String) -> Unit,
) {
    // The factory runs only when this owner has no such view model yet, so tickerId is fixed when
    // the view model is first created.
    val vm: TickerDetailViewModel = viewModel(factory = viewModelFactory { initializer { TickerDetailViewModel(tickerId) } })
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        Spacer(Modifier.height(8.dp))
        BackButton(onBack, modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))

        when (val s = state) {
            is Async.Loading -> Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            }
            is Async.Error -> Box(Modifier.fillMaxSize()) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    // Retry calls load again on the same view model instead of building a new
                    // screen.
                    TextButton(onClick = vm::load, modifier = Modifier.padding(top = 8.dp)) { Text("Retry") }
                }
            }
            is Async.Success -> {
                TickerHeader(s.data)
                // The tab index lives only inside the Success branch and uses remember, not
                // rememberSaveable, so leaving that branch or recreating the activity starts again
                // on Chat (0).
                var tab by remember { mutableIntStateOf(0) }
                TabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }) {
                        Text("Chat", modifier = Modifier.padding(vertical = 6.dp))
                    }
                    Tab(selected = tab == 1, onClick = { tab = 1 }) {
                        Text("Documents", modifier = Modifier.padding(vertical = 6.dp))
                    }
                }
                // Only the selected pane is composed, so switching tabs drops the other pane's
                // composition state.
                if (tab == 0) {
                    ChatView(
                        conversationId = s.data.conversationId,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    DocumentsPane(
                        conversationId = s.data.conversationId,
                        onOpenReport = { onOpenReport(it, s.data.conversationId) },
                        modifier = Modifier.fillMaxSize(),
                        tickerSymbol = s.data.ticker.symbol,
                    )
                }
            }
        }
    }
}

@Composable
private fun TickerHeader(response: TickerDetailResponse) {
    val t = response.ticker
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // A null or blank name falls back to the symbol, so the title is never empty.
        Text(
            t.name?.takeIf { it.isNotBlank() } ?: t.symbol,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = ink,
        )
        Text(
            t.symbol.substringAfter('.', t.symbol).uppercase(),  // market suffix (".L" → "L")
            style = MaterialTheme.typography.labelSmall,
            color = ink3,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
