package org.welmenix.invest.ui.xpulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.components.BackButton
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3

// Lists the XDigest reports of a conversation and lets the user delete them.
@Composable
fun XDigestHistoryScreen(
    conversationId: String,
    onBack: () -> Unit,
    onOpenReport: (Document, String) -> Unit,
) {
    val zh = LocalConfiguration.current.locales[0].language == "zh"
    // null means the first load has not finished and shows the spinner; a reload keeps the
    // previous list on screen until it is replaced.
    var docs by remember { mutableStateOf<List<Document>?>(null) }
    var pendingDelete by remember { mutableStateOf<Document?>(null) }
    // Only its change matters: bumping it restarts the LaunchedEffect below and refetches the
    // list.
    var reloadKey by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads whenever reloadKey changes and keeps only the XDigest reports;
    // a failed load shows an empty list.
    LaunchedEffect(reloadKey) {
        docs = runCatching { ServiceLocator.docs.list(conversationId) }
            .getOrElse { emptyList() }
            .filter { it.template == "xdigest" }
    }

    Column(Modifier.fillMaxSize()) {
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onClick = onBack)
            Text(
                xt(zh, "x.history"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        Spacer(Modifier.height(6.dp))

        // Copied to a local so the `when` can smart-cast; a delegated `by` property cannot be
        // smart-cast.
        val list = docs
        when {
            // weight(1f) gives each state the height left under the header row.
            list == null -> Box(Modifier.weight(1f).fillMaxWidth()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = accent,
                )
            }
            list.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                Text(
                    xt(zh, "x.emptyHistory"),
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                    color = ink3,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique ids; LazyColumn throws on duplicate keys, and stable keys
                // keep rows matched after a deletion.
                items(list, key = { it.id }) { d ->
                    DigestHistoryItem(d, onOpenReport, conversationId, zh, onRequestDelete = { pendingDelete = it })
                }
            }
        }
    }

    // The local copy outlives the reset below, so the delete call still has the document after the
    // dialog closes.
    val del = pendingDelete
    if (del != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // Only a successful delete triggers a reload; on failure the list stays as
                        // it was and nothing is shown.
                        ServiceLocator.docs.delete(del.id)
                            .onSuccess { reloadKey++ }
                    }
                }) { ConfirmDeleteButtonLabel(zh) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    CancelButtonLabel(zh)
                }
            },
            title = { Text(xt(zh, "x.deleteConfirm")) },
        )
    }
}
