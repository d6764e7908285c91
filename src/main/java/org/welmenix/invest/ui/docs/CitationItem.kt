/*
 * Draws one tappable citation row in a lazy list. It shows a monospace badge built from the
 * citation id by ReaderViewModel.inlineBadge and tinted with the CiteStyle color. Beside it sit
 * the anchor text and the citationSubtitle text, each capped at two lines, and only cited entries
 * get a verification icon. A tap anywhere on the row passes the citation to onSelect.
 */
package org.welmenix.invest.ui.docs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.data.Citation
import org.welmenix.invest.ui.theme.Ink
import org.welmenix.invest.ui.theme.Ink3
import org.welmenix.invest.ui.theme.JetBrainsMono
import org.welmenix.invest.ui.theme.Up

@Composable
internal fun LazyItemScope.CitationItem(items: List<Citation>, index: Int, onSelect: (Citation) -> Unit, sc: CiteStyle) {
    // The item is read by position, so index must lie inside items or this line throws.
    val c = items[index]
    // Padding is applied after clickable, so the 6dp vertical margin also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onSelect(c) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            ReaderViewModel.inlineBadge(c.id),
            fontFamily = JetBrainsMono,
            fontSize = 12.sp,
            color = sc.color,
            modifier = Modifier.padding(top = 1.dp, end = 10.dp),
        )
        // A weight of 1f gives the text column all the width left after the badge and icon, which
        // keeps the icon at the row's end.
        Column(Modifier.weight(1f)) {
            Text(c.anchor, style = MaterialTheme.typography.bodySmall, color = Ink, maxLines = 2)
            Text(
                citationSubtitle(c),
                style = MaterialTheme.typography.labelSmall,
                color = Ink3,
                maxLines = 2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Only a kind equal to "cited" gets an icon; any other kind leaves the row without one.
        if (c.kind == "cited") {
            // Comparing with true makes a null verified value count as unverified, so it gets the
            // help icon and the Ink3 tint.
            val verified = c.verified == true
            Icon(
                if (verified) Icons.Filled.CheckCircle else Icons.Filled.HelpOutline,
                contentDescription = if (verified) "已核实" else "未核实",
                tint = if (verified) Up else Ink3,
                modifier = Modifier
                    .size(15.dp)
                    .padding(start = 6.dp, top = 2.dp),
            )
        }
    }
}
