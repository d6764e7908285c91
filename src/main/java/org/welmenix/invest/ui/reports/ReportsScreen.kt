/*
 * Shows the report documents held by a ReportsViewModel and hands a tapped one back to the caller
 * through onOpenReport. ReportsScreen reads the model's state flow and picks one of four bodies: a
 * spinner while loading, the error message with a button that calls load again, a centred
 * placeholder for an empty list, or a scrolling list. Each entry is drawn by ReportRow, which
 * shows the type label, a title and a status line, and passes its click back up. The screen keeps
 * no state of its own and redraws whenever the model emits.
 */
package org.welmenix.invest.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.welmenix.invest.data.Document
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.borderC
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.surface

@Composable
fun ReportsScreen(
    onOpenReport: (Document) -> Unit,
    modifier: Modifier = Modifier,
    model: ReportsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so no
    // updates are drawn while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    Column(modifier = modifier.fillMaxSize()) {
        Text(
            "全部报告",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            color = ink,
            modifier = Modifier.padding(20.dp),
        )
        Box(modifier = Modifier.fillMaxSize()) {
            // Binding the delegated state to s reads it once, which lets the smart casts below
            // reach message and data.
            when (val s = state) {
                is Async.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = accent,
                )
                is Async.Error -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        s.message,
                        color = danger,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Retry passes load by reference, so the model changes the state itself, and
                    // this screen redraws only when a new value arrives.
                    TextButton(onClick = model::load) { Text("重试", color = accent) }
                }
                is Async.Success -> {
                    if (s.data.isEmpty()) {
                        Text(
                            "还没有报告",
                            color = ink3,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying by id keeps each row tied to its document when the list
                            // changes. Compose needs these keys to be unique, so two documents
                            // with the same id would fail here.
                            items(s.data, key = { it.id }) { doc ->
                                ReportRow(document = doc, onClick = { onOpenReport(doc) })
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportRow(document: Document, onClick: () -> Unit) {
    // clip comes before background so the fill follows the rounded corners. clickable comes before
    // padding so the padded area also takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .border(1.dp, borderC, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(
            document.typeLabel,
            style = MaterialTheme.typography.labelSmall,
            color = accent,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            document.fileName ?: document.typeLabel,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium,
            color = ink,
            maxLines = 2,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Any status other than the four listed gives an empty string, but the Text below still
        // adds its top padding.
        val statusText = when (document.status) {
            "ready" -> "已就绪"; "failed" -> "生成失败"
            "pending" -> "排队中…"; "running" -> "生成中…"; else -> ""
        }
        Text(
            statusText,
            style = MaterialTheme.typography.labelSmall,
            color = if (document.status == "failed") danger
                    else ink2,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
