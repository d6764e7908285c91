/*
 * Shows a first-run guided tour as a full-screen overlay that dims the app, cuts a rounded hole
 * around the current step's target and shows a tooltip card with skip and next actions. Screens
 * tag their sections with tourTarget, which stores each section's root-space bounds in
 * TourManager.anchors under a key. CoachOverlay reads the current step index and step list from
 * TourManager, looks up that step's bounds by key and maps them into its own coordinates for the
 * hole, the accent ring and the tooltip position.
 */
package org.welmenix.invest.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line

/** 给需要高亮的区块挂锚点（在区块容器上加一次）。 */
fun Modifier.tourTarget(key: String): Modifier = onGloballyPositioned { c -> TourManager.anchors[key] = c.boundsInRoot() }

/**
 * 全屏蒙蔽 + 挖孔高亮的首启引导。激活时全屏拦截点击（不穿透到下层 App）。
 */
@Composable
fun CoachOverlay() {
    // A negative index means the tour is inactive, so nothing is composed.
    val idx = TourManager.step.intValue
    if (idx < 0) return
    // An index past the end of the step list also hides the overlay instead of throwing.
    val step = TourManager.steps.getOrNull(idx) ?: return
    // This is null until a tourTarget with this key has been laid out; then there is no hole or
    // ring and the tooltip goes to the top.
    val targetBounds = TourManager.anchors[step.key]
    val ctx = LocalContext.current

    val rootOffset = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    val screenHeight = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    // A missing target counts as centre y 0. For example, on a 2000px screen a target centred at
    // 800px puts the tooltip at the top, and one at 1200px puts it at the bottom.
    val tooltipAtTop = (targetBounds?.center?.y ?: 0f) < screenHeight / 2 // 目标在屏幕上半 → 提示框置顶

    // The empty click handler absorbs every tap that misses the tooltip buttons, so nothing
    // underneath reacts while the tour runs.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { rootOffset.value = it.positionInRoot() } // 记录本浮层在根坐标系的位置
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) {},
    ) {
        // Offscreen compositing makes the Clear blend below erase only this layer's dim fill,
        // leaving the app visible through the hole.
        Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            drawRect(Color(0xCC1A1815))
            targetBounds?.let { b ->
                val local = Rect(b.left - rootOffset.value.x, b.top - rootOffset.value.y, b.right - rootOffset.value.x, b.bottom - rootOffset.value.y)
                // The hole extends 6dp past the target on each side with 14dp corners; the ring
                // below uses the same pad and radius so the two line up.
                val pad = 6.dp.toPx()
                drawRoundRect(
                    Color.Transparent,
                    topLeft = Offset((local.left - pad), (local.top - pad)),
                    size = Size(local.width + pad * 2, local.height + pad * 2),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    blendMode = BlendMode.Clear,
                )
            }
        }

        // The ring is a bordered Box placed over the hole, because the canvas only clears pixels
        // and draws no outline.
        targetBounds?.let { b ->
            val local = Rect(b.left - rootOffset.value.x, b.top - rootOffset.value.y, b.right - rootOffset.value.x, b.bottom - rootOffset.value.y)
            val pad = with(density) { 6.dp.toPx() }
            Box(
                Modifier
                    .offset { IntOffset((local.left - pad).roundToInt(), (local.top - pad).roundToInt()) }
                    .size(with(density) { (local.width + pad * 2).toDp() }, with(density) { (local.height + pad * 2).toDp() })
                    .border(2.dp, accent, RoundedCornerShape(14.dp)),
            )
        }

        // At the top, the card starts 18dp below the target's local bottom. At the bottom, the
        // padding is the screen height minus the target's local top plus 18dp. For example, a
        // 2000px screen with a target top of 1400 gives 600px plus 18dp.
        Column(
            Modifier
                .align(if (tooltipAtTop) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(
                    start = 24.dp,
                    top = if (tooltipAtTop) with(density) { ((targetBounds?.bottom ?: 0f) - rootOffset.value.y).toDp() + 18.dp } else 0.dp,
                    end = 24.dp,
                    bottom = if (tooltipAtTop) 0.dp else with(density) { (screenHeight - (targetBounds?.top ?: screenHeight) + rootOffset.value.y).toDp() + 18.dp },
                ).fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgElev)
                .border(1.dp, line, RoundedCornerShape(16.dp))
                .padding(18.dp),
        ) {
            // The index is zero-based, so step 0 of 4 shows as 1/4.
            Text("${idx + 1}/${TourManager.steps.size} · ${step.title}", color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            Text(step.body, color = ink2, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Row {
                Text(
                    "跳过",
                    color = ink3,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { TourManager.finish(ctx) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The weighted spacer pushes the primary button to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    if (idx == TourManager.steps.size - 1) "完成" else "下一步",
                    color = bg, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(ink)
                            .clickable { TourManager.next(ctx) }
                            .padding(horizontal = 16.dp, vertical = 7.dp),
                )
            }
        }
    }
}
