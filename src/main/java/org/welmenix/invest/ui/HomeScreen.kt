/*
 * Shows a five-tab home screen: an integer tab state picks which screen fills the area above a
 * bottom bar, and a coach overlay is drawn on top of both. Opening a ticker from the watchlist
 * goes through the view model, which is handed a callback that switches to the chat tab. The chat
 * tab waits on the model's resolving flag and active conversation id before it builds the
 * workbench. The workbench stacks a ticker header, price bar, research drawer and chat view, all
 * bound to one conversation id. Tab indices must match across the `when` branches and the five
 * bottom-bar items.
 */
package org.welmenix.invest.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.account.AccountScreen
import org.welmenix.invest.ui.chat.ChatView
import org.welmenix.invest.ui.components.PriceBar
import org.welmenix.invest.ui.components.TickerHeader
import org.welmenix.invest.ui.docs.ResearchDrawer
import org.welmenix.invest.ui.onboarding.CoachOverlay
import org.welmenix.invest.ui.onboarding.TourManager
import org.welmenix.invest.ui.onboarding.tourTarget
import org.welmenix.invest.ui.research.GeneralResearchScreen
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.watchlist.WatchlistScreen
import org.welmenix.invest.ui.xpulse.XPulseScreen

// 每个 Tab 自己的强调色
private val TabWatch = Color(0xFFE0922F)   // 自选
private val TabChat = Color(0xFF2F8DE0)    // Chat
private val TabGeneral = Color(0xFF8B5CF6) // 通用研究
private val TabX = Color(0xFF111111)       // X 动态
private val TabMe = Color(0xFF23A06B)      // 我

// 首页：5 个固定 Tab，上方是当前 Tab 的内容，下方是底栏。
@Composable
fun HomeScreen(
    onOpenReport: (Document) -> Unit,
    onOpenScreener: () -> Unit,
    onOpenIndustries: () -> Unit,
    onOpenUsage: () -> Unit,
    onOpenXHistory: (String) -> Unit,
    onLogout: () -> Unit,
    model: HomeViewModel = viewModel(),
) {
    // Tab index 0–4, in the same order as the bottom-bar items. Because it uses remember rather
    // than rememberSaveable, a configuration change resets it to the watchlist tab.
    var tab by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // 首启引导（见 TourManager）
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, and TourManager decides whether
        // the tour actually starts.
        TourManager.startIfNeeded(context)
    }
    // CoachOverlay comes after the Column inside this Box, so its bubbles draw above both the tab
    // content and the bottom bar.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(bg)) {
        // weight(1f) gives the content every bit of height the bottom bar does not take.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // The callback passed to openTicker sets the tab to 1, so the chat tab appears
                // only when the model invokes it.
                0 -> WatchlistScreen(
                    onOpenTicker = { model.openTicker(it) { tab = 1 } },
                    onGoExplore = { tab = 2 },
                )
                // ActivePane covers the spinner and no-conversation cases, so ChatWorkbench always
                // receives a non-null conversation id.
                1 -> ActivePane(model, "从「自选」选一个标的开始对话") { conv ->
                    ChatWorkbench(model = model, conversationId = conv, onOpenReport = onOpenReport)
                }
                2 -> GeneralResearchScreen(
                    onOpenScreener = onOpenScreener,
                    onOpenIndustries = onOpenIndustries,
                )
                // XPulseScreen reports two values per open, and the second is dropped because
                // onOpenReport takes only the Document.
                3 -> XPulseScreen(onOpenHistory = onOpenXHistory, onOpenReport = { d, _ -> onOpenReport(d) })
                else -> AccountScreen(onLogout = onLogout, onOpenUsage = onOpenUsage, modifier = Modifier.fillMaxSize())
            }
        }
        BottomBar(selectedTab = tab, onTabSelected = { tab = it })
        }
        // 首启引导气泡层
        CoachOverlay()
    }
}

/** 一只标的的线程工作台：行情头 + 报告抽屉 + 对话。 */
@Composable
private fun ChatWorkbench(
    model: HomeViewModel,
    conversationId: String,
    onOpenReport: (Document) -> Unit,
) {
    // Keyed on conversationId, so switching to another conversation resets the drawer to closed.
    var drawerOpen by remember(conversationId) { mutableStateOf(false) }
    // This scope belongs to the workbench's composition, so pending document fetches are cancelled
    // when the workbench leaves the screen.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        // 顶部：当前标的状态条 + 行情条
        model.activeTicker?.let { t ->
            TickerHeader(
                ticker = t,
                conversationId = conversationId,
                onSwitch = { model.openTicker(it) {} },
            )
            // The header and price bar render only while activeTicker is non-null. The drawer and
            // chat still show without them.
            PriceBar(symbol = t.symbol)
        }
        ResearchDrawer(
            expanded = drawerOpen,
            onToggle = { drawerOpen = !drawerOpen },
            conversationId = conversationId,
            onOpenReport = onOpenReport,
            ticker = model.activeSymbol,
        )
        ChatView(
            conversationId = conversationId,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            // 标的名称：代码 · 名称（名称为空时只显代码）
            tickerName = model.activeTicker?.let {
                // "AAPL" with name "Apple" gives "AAPL · Apple". A null or blank name gives just
                // "AAPL".
                it.displaySymbol + (it.name?.takeIf(String::isNotBlank)?.let { n -> " · $n" } ?: "")
            },
            // 回答里的 aya-doc:// 链接：取到文档就打开阅读器（取不到则不动）
            onOpenDocument = { id -> scope.launch { runCatching { ServiceLocator.docs.document(id) }.onSuccess(onOpenReport) } },
        )
    }
}

/** 线程容器公共骨架：resolving 转圈 → 有线程渲染内容 → 否则居中显示提示文案。 */
@Composable
private fun ActivePane(
    model: HomeViewModel,
    hint: String,
    content: @Composable (String) -> Unit,
) {
    val convId = model.activeConversationId
    when {
        // resolving is checked before the id, so the spinner wins even while an older conversation
        // id is still set.
        model.resolving -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
        }
        convId != null -> content(convId)
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Text(
                hint,
                Modifier.align(Alignment.Center).padding(32.dp),
                color = ink3,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Lays out five equally weighted items. Each item reports its own fixed index, which must equal
 * the matching `when` branch in HomeScreen.
 */
@Composable
private fun BottomBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgElev)
            .navigationBarsPadding()
            .padding(start = 0.dp, top = 3.dp, end = 0.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        BottomItem(
            modifier = Modifier.weight(1f),
            selected = selectedTab == 0,
            label = "自选",
            icon = Icons.Filled.Star,
            color = TabWatch,
            onClick = { onTabSelected(0) },
        )
        // The "tabChat" key is the anchor the coach overlay uses to position its bubble over this
        // item.
        BottomItem(
            // 引导气泡的锚点
            modifier = Modifier.weight(1f).tourTarget("tabChat"),
            selected = selectedTab == 1,
            label = "Chat",
            icon = Icons.AutoMirrored.Filled.Chat,
            color = TabChat,
            onClick = { onTabSelected(1) },
        )
        // "tabGeneral" is a second tour anchor, and only these two items carry one.
        BottomItem(
            modifier = Modifier.weight(1f).tourTarget("tabGeneral"),
            selected = selectedTab == 2,
            label = "通用研究",
            icon = Icons.Filled.AutoAwesome,
            color = TabGeneral,
            onClick = { onTabSelected(2) },
        )
        BottomItem(
            modifier = Modifier.weight(1f),
            selected = selectedTab == 3,
            label = "X 动态",
            icon = Icons.Filled.SettingsInputAntenna,
            color = TabX,
            onClick = { onTabSelected(3) },
        )
        BottomItem(
            modifier = Modifier.weight(1f),
            selected = selectedTab == 4,
            label = "我",
            icon = Icons.Filled.Person,
            color = TabMe,
            onClick = { onTabSelected(4) },
        )
    }
}

@Composable
private fun BottomItem(
    modifier: Modifier,
    selected: Boolean,
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    // Captured during composition because the click lambda runs outside composition and cannot
    // read CompositionLocals.
    val hapticFeedback = LocalHapticFeedback.current
    // 无波纹点击：选中态靠颜色表达
    Column(
        modifier = modifier.clickableNoRipple {
            // 点击时给一次 LongPress 类型的触感反馈
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            // Haptic feedback runs before the tab callback on every click, including a click on
            // the tab that is already selected.
            onClick()
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 胶囊 tab 指示器：选中项上方一条标签色的短胶囊，未选中时宽度为 0。
        Box(
            Modifier
                .padding(bottom = 1.dp)
                .height(2.5.dp)
                .width(if (selected) 22.dp else 0.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) color else Color.Transparent),
        )
        // 图标区带圆角浅底框：默认透明、选中项按标签色 12% 透明度铺底。
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) color.copy(alpha = 0.12f) else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the content description, so screen readers announce the same
            // text that is shown.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(17.dp),
                tint = if (selected) color else ink3,
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 1.dp),
            color = if (selected) color else ink3,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** 无波纹 clickable 扩展：indication = null。 */
@Composable
private fun Modifier.clickableNoRipple(
    onClick: () -> Unit,
): Modifier {
    // The source is remembered so the same instance survives recomposition, and the ripple is off
    // because indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
