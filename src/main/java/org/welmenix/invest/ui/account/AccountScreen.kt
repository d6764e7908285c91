package org.welmenix.invest.ui.account

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.ChartColumn
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.CircleArrowDown
import com.composables.icons.lucide.Eraser
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Rss
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.welmenix.invest.data.BalanceResponse
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.openCustomTab
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.accentSoft
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.jetBrainsMono
import org.welmenix.invest.ui.theme.line

/**
 * usd holds whole dollars; popular stays false unless a tier sets it.
 */
private data class RechargeTier(val usd: Int, val variantId: String, val popular: Boolean = false)

// 充值档位：variantId 原样交给 POST api/billing/ls/checkout。
private val rechargeTiers = listOf(
    RechargeTier(5, "topup-5"),
    RechargeTier(20, "topup-20", popular = true),
    RechargeTier(50, "topup-50"),
)

private class AccountScreenDeleteAction(
    private val vm: AccountViewModel,
    private val onLogout: () -> Unit,
    private val deleting: State<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val isDeleting = deleting.value
        // Rebuilt only when vm or onLogout changes, so recomposition reuses the same click
        // handler.
        val onClick = remember(vm, onLogout) {
            {
                vm.deleteAccount {
                    // Close the confirmation dialog before leaving the account
                    showDeleteConfirm.value = false
                    onLogout()
                }
            }
        }
        // Disabled while a deletion runs, so repeated taps cannot start a second delete.
        TextButton(
            onClick = onClick,
            enabled = !isDeleting
        ) {
            Text(if (deleting.value) "删除中…" else "确认删除", color = danger)
        }
    }
}

/** 「我的」Tab：余额与折扣提示、充值、精选推送开关、用量、清缓存、检查更新、退出与注销。 */
@Composable
fun AccountScreen(
    onLogout: () -> Unit,
    onOpenUsage: () -> Unit,
    modifier: Modifier = Modifier,
    vm: AccountViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by vm.state.collectAsStateWithLifecycle()
    val updatedAt by vm.updatedAt.collectAsStateWithLifecycle()
    val checkoutLoading by vm.checkoutLoading.collectAsStateWithLifecycle()
    val checkoutError by vm.checkoutError.collectAsStateWithLifecycle()
    val digestFeed by vm.digestFeed.collectAsStateWithLifecycle()
    val digestFeedError by vm.digestFeedError.collectAsStateWithLifecycle()
    val cacheCleared by vm.cacheCleared.collectAsStateWithLifecycle()
    val deleting = vm.deleting.collectAsStateWithLifecycle()
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteAction = remember(vm, onLogout) { AccountScreenDeleteAction(vm, onLogout, deleting, showDeleteConfirm) }

    // 一次性提示：展示后立即经 VM 复位。
    LaunchedEffect(checkoutError) {
        checkoutError?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.clearCheckoutError() }
    }
    LaunchedEffect(digestFeedError) {
        digestFeedError?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.consumeDigestFeedError() }
    }
    LaunchedEffect(cacheCleared) {
        if (cacheCleared) { Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show(); vm.consumeCacheCleared() }
    }

    Column(modifier.background(bg).verticalScroll(rememberScrollState())) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("我的", color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                ServiceLocator.auth.email()?.let { Text(it, color = ink3, style = MaterialTheme.typography.labelSmall) }
            }
            IconButton(onClick = vm::load) {
                Icon(Lucide.RefreshCw, "刷新余额", tint = ink3, modifier = Modifier.size(18.dp))
            }
        }

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BalanceCard(state, updatedAt, vm)

            // 充值：拿到 checkout 链接后用 Custom Tab 打开
            Text("充值", color = ink2, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                rechargeTiers.forEach { tier ->
                    TierCard(
                        tier = tier,
                        loading = checkoutLoading == tier.variantId,
                        modifier = Modifier.weight(1f),
                    ) { vm.createCheckout(tier.variantId) { url -> openCustomTab(context, url) } }
                }
            }

            AccountCard {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(value = digestFeed, role = Role.Switch, onValueChange = vm::setDigestFeed)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Lucide.Rss, null, tint = ink2, modifier = Modifier.size(18.dp))
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text("精选推送", color = ink, style = MaterialTheme.typography.bodyLarge)
                        Text("接收 X 动态精选摘要", color = ink3, style = MaterialTheme.typography.labelSmall)
                    }
                    Switch(
                        checked = digestFeed,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(checkedTrackColor = accent, checkedThumbColor = bg),
                    )
                }
                SettingRow(Lucide.ChartColumn, "用量明细", onClick = onOpenUsage)
                SettingRow(Lucide.Eraser, "清理缓存", onClick = vm::clearCache)
                UpdateRows(vm)
                SettingRow(Lucide.LogOut, "退出登录", onClick = onLogout)
            }

            TextButton(onClick = { showDeleteConfirm.value = true }, Modifier.align(Alignment.CenterHorizontally)) {
                Text("注销账号", color = danger)
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            // 注销进行中不允许关掉对话框
            onDismissRequest = { if (!deleting.value) showDeleteConfirm.value = false },
            confirmButton = { deleteAction() },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }, enabled = !deleting.value) {
                    Text("取消", color = ink3)
                }
            },
            title = { Text("注销账号") },
            text = { Text("注销后账号与全部数据将被删除，且无法恢复。") },
        )
    }
}

/** 余额卡片：余额、等级、折扣，折扣变动时提示并确认。 */
@Composable
private fun BalanceCard(state: Async<BalanceResponse>, updatedAt: Long?, vm: AccountViewModel) {
    AccountCard {
        Box(Modifier.fillMaxWidth().padding(16.dp)) {
            when (state) {
                Async.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), color = accent)
                is Async.Error -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = vm::load) { Text("重试", color = accent) }
                }
                is Async.Success -> {
                    val b = state.data
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("余额", color = ink3, style = MaterialTheme.typography.labelLarge)
                            (b.className ?: b.tier)?.let {
                                Text(
                                    it,
                                    Modifier
                                        .padding(start = 8.dp)
                                        .background(accentSoft, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                    color = accent,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Text(usd(b.balance), color = ink, fontSize = 28.sp, fontFamily = jetBrainsMono)
                        b.purchasingPower?.let {
                            Text("可用额度 ${usd(it)}", color = ink2, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (b.discount < 1.0) {
                            Text("当前折扣 ${discountLabel(b.discount)}", color = accent, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (b.enforce && b.balance <= 0.0) {
                            Text("余额不足，请先充值", color = danger, style = MaterialTheme.typography.bodyMedium)
                        }
                        updatedAt?.let {
                            Text(
                                "更新于 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it)),
                                color = ink3,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // 折扣变动提示：点「知道了」后确认，本页不再显示这一次的变动。
                        var acked by remember(b.discount, b.notifiedDiscount) { mutableStateOf(false) }
                        if (b.discountChanged && !acked) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = 6.dp)
                                    .background(accentSoft, RoundedCornerShape(8.dp))
                                    .padding(start = 12.dp, end = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "你的折扣已调整：${discountLabel(b.discount)}",
                                    Modifier.weight(1f),
                                    color = ink,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                TextButton(onClick = { vm.ackDiscount(); acked = true }) { Text("知道了", color = accent) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 一个充值档位；创建链接期间转圈。 */
@Composable
private fun TierCard(tier: RechargeTier, loading: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (tier.popular) accentSoft else bgElev,
        border = BorderStroke(1.dp, if (tier.popular) accent else line),
        modifier = modifier.clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("\$${tier.usd}", color = ink, fontSize = 18.sp, fontFamily = jetBrainsMono)
            if (loading) {
                CircularProgressIndicator(Modifier.padding(top = 4.dp).size(14.dp), color = accent, strokeWidth = 2.dp)
            } else {
                Text(if (tier.popular) "推荐" else "充值", color = if (tier.popular) accent else ink3, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 检查更新一行；有新版本时展开版本说明与下载安装（带进度）。 */
@Composable
private fun UpdateRows(vm: AccountViewModel) {
    val context = LocalContext.current
    val update by vm.update.collectAsStateWithLifecycle()
    val checking by vm.checking.collectAsStateWithLifecycle()
    val updating by vm.updating.collectAsStateWithLifecycle()
    val progress by vm.updateProgress.collectAsStateWithLifecycle()
    // 手动检查过且无更新时显示「已是最新版本」
    var checkedManually by remember { mutableStateOf(false) }
    val info = update
    val status = when {
        checking -> "检查中…"
        info != null -> "新版本 ${info.versionName}"
        checkedManually -> "已是最新版本"
        else -> ""
    }
    SettingRow(Lucide.CircleArrowDown, "检查更新", status) {
        checkedManually = true
        vm.checkUpdate(manual = true)
    }
    if (info != null) {
        Column(Modifier.fillMaxWidth().padding(start = 44.dp, end = 14.dp, bottom = 12.dp)) {
            info.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = ink2, style = MaterialTheme.typography.bodyMedium)
            }
            val p = progress
            if (updating && p != null) {
                LinearProgressIndicator(
                    progress = { p.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = accent,
                    trackColor = line,
                )
                Text("下载中 ${(p.coerceIn(0f, 1f) * 100).toInt()}%", color = ink3, style = MaterialTheme.typography.labelSmall)
            } else {
                Button(
                    onClick = { vm.startUpdate(context) },
                    Modifier.padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = bg),
                ) { Text("下载并安装") }
            }
        }
    }
}

@Composable
private fun AccountCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = bgElev,
        border = BorderStroke(1.dp, line),
        modifier = Modifier.fillMaxWidth(),
    ) { Column { content() } }
}

@Composable
private fun SettingRow(icon: ImageVector, label: String, trailing: String = "", onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = ink2, modifier = Modifier.size(18.dp))
        Text(label, Modifier.padding(start = 12.dp).weight(1f), color = ink, style = MaterialTheme.typography.bodyLarge)
        if (trailing.isNotEmpty()) Text(trailing, color = ink3, style = MaterialTheme.typography.labelSmall)
        Icon(Lucide.ChevronRight, null, tint = ink3, modifier = Modifier.size(16.dp))
    }
}

private fun usd(v: Double) = "\$" + String.format(Locale.US, "%.2f", v)

/** 0.8 → "8 折"，0.85 → "8.5 折"，1.0 及以上 → "原价"。 */
private fun discountLabel(d: Double) =
    if (d >= 1.0) "原价" else String.format(Locale.US, "%.1f", d * 10).removeSuffix(".0") + " 折"
