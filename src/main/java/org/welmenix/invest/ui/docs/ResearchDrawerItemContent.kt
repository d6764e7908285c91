package org.welmenix.invest.ui.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.welmenix.invest.data.Document

internal class ResearchDrawerItemContent(
    private val items: List<Document>,
    private val vm: DocsViewModel,
    private val onOpenReport: (Document) -> Unit
) {
    // One drawer row: swipe to delete, tap to open the report, chat toggle.
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The lambdas capture doc rather than index, so each action targets the document shown in
        // this row.
        val doc = items[index]
        SwipeDeleteRow({ vm.delete(doc) }) {
            DocRow(doc, { onOpenReport(doc) }, { vm.toggleChat(doc) })
        }
    }
}
