/*
 * Draws the heading above a citation group in the style's color, with the style's label and the
 * number of items. For example, a label "Refs" with three citations reads "Refs · 3".
 */
package org.welmenix.invest.ui.docs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.welmenix.invest.data.Citation

@Composable
internal fun LazyItemScope.CitationListHeader(sc: CiteStyle, items: List<Citation>) {
    Text("${sc.label} · ${items.size}", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium, color = sc.color, fontWeight = FontWeight.SemiBold)
}
