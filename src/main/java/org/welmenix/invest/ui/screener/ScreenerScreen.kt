package org.welmenix.invest.ui.screener

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Trash2
import org.welmenix.invest.data.ScreenResultItem
import org.welmenix.invest.data.ScreenTask
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.components.BackButton
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line

/**
 * 选股：输入条件（快速 / 深度）→ 轮询结果 → 加自选；无结果时列出历史选股。
 * 运行状态在 app 级 [ServiceLocator.screenSession] 里，离开页面也继续轮询。
 */
@Composable
fun ScreenerScreen(onBack: () -> Unit, vm: ScreenerViewModel = viewModel()) {
    val session = ServiceLocator.screenSession
    val task by session.task.collectAsStateWithLifecycle()
    val running = session.running.collectAsStateWithLifecycle()
    val error by session.error.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    val added = vm.added.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf(session.lastQuery.value) }
    var depth by rememberSaveable { mutableStateOf(session.lastDepth.value) }

    Column(Modifier.fillMaxSize().background(bg)) {
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Text(
                "选股",
                Modifier.padding(start = 10.dp).weight(1f),
                color = ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // 有任务（含历史打开的）时才能重新选股；重置后刷新历史，刚跑完的一轮也列进去。
            if (task != null) TextButton(onClick = { session.reset(); vm.reloadHistory() }) {
                Icon(Lucide.RotateCcw, null, tint = accent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(5.dp))
                Text("重新选股", color = accent)
            }
        }
        Spacer(Modifier.height(6.dp))

        // Copied to a local so the branches below can smart-cast it.
        val t = task
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (t == null) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            query, { query = it }, Modifier.fillMaxWidth(),
                            label = { Text("选股条件") },
                            placeholder = { Text("如：股息率高于 4% 的港股银行", color = ink3) },
                            minLines = 2,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DepthChip("快速", depth == "fast") { depth = "fast" }
                            DepthChip("深度", depth == "deep") { depth = "deep" }
                        }
                        Button(
                            onClick = { session.start(query, depth) },
                            Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = bg),
                        ) { ScreenerButtonLabel(running) }
                    }
                }
                error?.let { item { Text(it, color = danger, style = MaterialTheme.typography.bodyMedium) } }
                if (history.isNotEmpty()) item {
                    Text("历史选股", color = ink2, style = MaterialTheme.typography.labelLarge)
                }
                items(
                    count = history.size,
                    key = TaskKeyLookup({ it.id }, history),
                    contentType = TaskContentTypeLookup(NullTaskContentType, history),
                ) { index -> TaskItemContent(history, session, vm, index) }
            } else {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            t.planTitle ?: t.topic ?: session.lastQuery.value,
                            color = ink, fontWeight = FontWeight.SemiBold,
                        )
                        if (running.value) Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(14.dp), color = accent, strokeWidth = 2.dp)
                            Spacer(Modifier.size(8.dp))
                            Text("选股中…", color = ink3, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                error?.let { item { Text(it, color = danger, style = MaterialTheme.typography.bodyMedium) } }
                val results = t.screenResults
                if (results != null) {
                    item { ScreenerResultCountLabel(results) }
                    items(
                        count = results.size,
                        key = ResultKeyLookup({ it.symbol }, results),
                        contentType = ResultContentTypeLookup(NullResultContentType, results),
                    ) { index -> ResultItemContent(results, vm, index, added) }
                }
            }
        }
    }
}

@Composable
private fun DepthChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = accent, selectedLabelColor = bg, labelColor = ink2,
        ),
    )
}

/** 一只命中标的：名称、代码、理由；右侧加自选。 */
@Composable
internal fun ResultRow(item: ScreenResultItem, isAdded: Boolean, onAdd: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = bgElev,
        border = BorderStroke(1.dp, line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name ?: item.symbol, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(item.symbol, color = ink3, style = MaterialTheme.typography.bodySmall)
                (item.reason ?: item.metrics)?.let {
                    Text(it, color = ink2, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                }
            }
            TextButton(onClick = onAdd, enabled = !isAdded) {
                Icon(if (isAdded) Lucide.Check else Lucide.Plus, null, tint = if (isAdded) ink3 else accent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(4.dp))
                Text(if (isAdded) "已加自选" else "加自选", color = if (isAdded) ink3 else accent)
            }
        }
    }
}

/** 一条历史选股：点开查看结果，右侧删除。 */
@Composable
internal fun HistoryRow(task: ScreenTask, onOpen: () -> Unit, onDelete: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = bgElev,
        border = BorderStroke(1.dp, line),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.topic ?: task.planTitle ?: "选股", color = ink, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Text(
                    when (task.status) {
                        "done" -> "命中 ${task.resultCount ?: task.screenResults?.size ?: 0} 个标的"
                        "failed" -> task.error ?: "选股失败"
                        else -> "选股中…"
                    },
                    color = if (task.status == "failed") danger else ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onDelete) { Icon(Lucide.Trash2, "删除", tint = ink3, modifier = Modifier.size(18.dp)) }
        }
    }
}
