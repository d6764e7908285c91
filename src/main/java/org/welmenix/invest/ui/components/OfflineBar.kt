/*
 * Shows a full-width red banner with a wifi-off icon and the shared offline message whenever the
 * given online-state flow reports false. The flow is collected with lifecycle awareness, and the
 * banner slides in vertically by its own height while fading in, then reverses on exit.
 */
package org.welmenix.invest.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff
import kotlinx.coroutines.flow.Flow
import org.welmenix.invest.ui.theme.Paper
import org.welmenix.invest.ui.theme.Red

/**
 * Slide-up banner shown whenever the device has lost connectivity. Listens to a
 * `Flow<Boolean>` of online state, assuming online until the flow says otherwise.
 *
 * Visibility animates in/out via [AnimatedVisibility] with a vertical slide and fade.
 */
@Composable
fun OfflineBar(
    online: Flow<Boolean>,
    modifier: Modifier = Modifier,
) {
    // Collection pauses below the STARTED lifecycle state, and the initial value true keeps the
    // banner hidden until the flow actually emits false.
    val state = online.collectAsStateWithLifecycle(initialValue = true)
    // Negated so visibility tracks being offline: an emission of false makes offline true and the
    // banner enters.
    val offline = !state.value
    // The offset lambdas return the full content height, so the bar enters from one bar-height
    // below its resting place and leaves the same way.
    AnimatedVisibility(
        visible = offline,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(initialAlpha = 0f),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(targetAlpha = 0f),
        modifier = modifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(Red)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The description is null because the text beside it already states the message.
            Icon(
                Lucide.WifiOff,
                contentDescription = null,
                tint = Paper,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                SharedCopy.OfflineBanner,
                color = Paper,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
