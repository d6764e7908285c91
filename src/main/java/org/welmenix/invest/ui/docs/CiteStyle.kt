/*
 * Holds an icon, a color and a text label that are shown together as one visual style.
 */
package org.welmenix.invest.ui.docs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CiteStyle(val icon: ImageVector, val color: Color, val label: String)
