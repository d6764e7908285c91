package org.welmenix.invest.ui.docs

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.composables.icons.lucide.Calculator
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Lightbulb
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Quote
import com.composables.icons.lucide.Share2
import org.welmenix.invest.data.Citation
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.components.BackButton
import org.welmenix.invest.ui.components.MarkdownText
import org.welmenix.invest.ui.downloadReport
import org.welmenix.invest.ui.shareText
import org.welmenix.invest.ui.shareUrl
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line
import org.welmenix.invest.ui.theme.up

/**
 * 文档阅读页。PDF / 图片按页预览原文件；其余按 Markdown 阅读：生成进度、引用徽标与目录、
 * 版本切换、AI 修订。顶栏可分享链接、下载文件。[badge] 是类型标签（路由里空值为 "x"）。
 */
@Composable
fun ReaderScreen(
    docId: String,
    @Suppress("UNUSED_PARAMETER") conversationId: String,
    title: String,
    mime: String,
    onBack: () -> Unit,
    badge: String,
) {
    val vm: ReaderViewModel = viewModel(
        key = "reader-$docId",
        factory = viewModelFactory { initializer { ReaderViewModel(docId) } },
    )
    val context = LocalContext.current
    val shareToken by vm.shareToken.collectAsStateWithLifecycle()
    LaunchedEffect(shareToken) {
        shareToken?.let {
            shareText(context, shareUrl(it), title)
            vm.consumeShare()
        }
    }
    val isPdf = mime == "application/pdf"

    Column(Modifier.fillMaxSize().background(bg)) {
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                if (badge.isNotBlank() && badge != "x") {
                    Text(badge, color = accent, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    title,
                    color = ink,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            ReaderIcon(Lucide.Share2, "分享") { vm.share() }
            ReaderIcon(Lucide.Download, "下载") { downloadReport(context, docId, title) }
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        if (isPdf || mime.startsWith("image/")) {
            PreviewPane(docId, isPdf, Modifier.weight(1f))
        } else {
            ReportPane(vm, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ReaderIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = ink2, modifier = Modifier.size(17.dp))
    }
}

/** Markdown 正文：版本条 + 修订、生成进度、带引用徽标的正文与引用目录。 */
@Composable
private fun ReportPane(vm: ReaderViewModel, modifier: Modifier) {
    val markdown by vm.markdown.collectAsStateWithLifecycle()
    val generating by vm.generating.collectAsStateWithLifecycle()
    val citations by vm.citations.collectAsStateWithLifecycle()
    val versions by vm.versions.collectAsStateWithLifecycle()
    val currentTaskId by vm.currentTaskId.collectAsStateWithLifecycle()
    val revising by vm.revising.collectAsStateWithLifecycle()
    val reviseHint by vm.reviseHint.collectAsStateWithLifecycle()
    var cited by remember { mutableStateOf<Citation?>(null) }
    var reviseOpen by remember { mutableStateOf(false) }

    Column(modifier.fillMaxWidth()) {
        // 只有生成过的报告才有版本链，也才能修订
        if (versions.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                versions.forEach { v ->
                    FilterChip(
                        selected = v.taskId == currentTaskId,
                        onClick = { vm.switchVersion(v.taskId) },
                        label = { Text("v${v.version}") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accent, selectedLabelColor = bg),
                    )
                }
                TextButton(onClick = { reviseOpen = true }, enabled = !revising) {
                    Icon(Lucide.Pencil, null, tint = accent, modifier = Modifier.size(14.dp))
                    Text("修订", Modifier.padding(start = 4.dp), color = accent)
                }
            }
        }
        reviseHint?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = if (revising) ink3 else danger,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        when (val s = markdown) {
            Async.Loading -> Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            }
            is Async.Error -> Box(Modifier.fillMaxSize()) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { vm.load() }) { Text("重试", color = accent) }
                }
            }
            is Async.Success -> {
                // 引用按样式分组（CiteStyle 是值类型，可作分组键）
                val groups = citations.groupBy { citeStyle(it) }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    if (generating != null) {
                        item(key = "generating") {
                            Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(14.dp), color = accent, strokeWidth = 2.dp)
                                Text("生成中…", Modifier.padding(start = 8.dp), color = ink3, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                    item(key = "markdown") {
                        MarkdownText(
                            // 生成中的部分正文不带引用水印
                            if (generating == null) ReaderViewModel.annotateMarkdown(s.data, citations) else s.data,
                            Modifier.fillMaxWidth(),
                            color = ink,
                            onCiteClick = { id -> cited = citations.firstOrNull { it.id == id } },
                        )
                    }
                    for ((sc, group) in groups) {
                        item(key = "cite-header-${sc.label}") { CitationListHeader(sc, group) }
                        items(
                            group.size,
                            key = CitationItemKey({ "cite-${it.id}" }, group),
                            contentType = CitationItemContentType(DefaultCitationContentType, group),
                        ) { index -> CitationItem(group, index, { cited = it }, sc) }
                    }
                }
            }
        }
    }

    cited?.let { c ->
        val sc = citeStyle(c)
        AlertDialog(
            onDismissRequest = { cited = null },
            confirmButton = { TextButton(onClick = { cited = null }) { Text("关闭", color = accent) } },
            icon = { Icon(sc.icon, null, tint = sc.color) },
            title = { Text("${sc.label} ${ReaderViewModel.inlineBadge(c.id)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(c.anchor, color = ink, style = MaterialTheme.typography.bodyMedium)
                    Text(citationSubtitle(c), color = ink3, style = MaterialTheme.typography.labelSmall)
                    if (c.kind == "cited") {
                        Text(
                            if (c.verified == true) "已核实" else "未核实",
                            color = if (c.verified == true) up else ink3,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            },
        )
    }

    if (reviseOpen) {
        var instruction by remember { mutableStateOf("") }
        // 少于 2 个字的要求不提交（ReaderViewModel.revise 同样拒绝）
        AlertDialog(
            onDismissRequest = { reviseOpen = false },
            confirmButton = {
                TextButton(
                    enabled = instruction.trim().length >= 2,
                    onClick = { vm.revise(instruction); reviseOpen = false },
                ) { Text("提交", color = accent) }
            },
            dismissButton = { TextButton(onClick = { reviseOpen = false }) { Text("取消", color = ink3) } },
            title = { Text("修订报告") },
            text = {
                OutlinedTextField(
                    instruction,
                    { instruction = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("修订要求") },
                    supportingText = { Text("至少 2 个字") },
                    minLines = 3,
                )
            },
        )
    }
}

/** 引用分组样式：有出处的引用、假设、推算。 */
@Composable
private fun citeStyle(c: Citation): CiteStyle = when {
    c.kind == "cited" -> CiteStyle(Lucide.Quote, accent, "引用来源")
    c.assumption != null -> CiteStyle(Lucide.Lightbulb, ink2, "假设")
    else -> CiteStyle(Lucide.Calculator, ink2, "推算")
}

/** 引用目录里的副标题：来源、公式、依据的引用、假设、链接核实。 */
internal fun citationSubtitle(c: Citation): String = listOfNotNull(
    c.source?.desc?.takeIf { it.isNotBlank() } ?: c.source?.tool,
    c.formula?.let { "公式：$it" },
    c.from?.takeIf { it.isNotEmpty() }?.joinToString(" ", prefix = "依据 ") { ReaderViewModel.inlineBadge(it) },
    c.assumption?.let { "假设：$it" },
    if (c.urlVerified == true) "链接已核实" else null,
).joinToString(" · ")

/** PDF 逐页、图片单张预览原文件。 */
@Composable
private fun PreviewPane(docId: String, isPdf: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    var pages by remember(docId) { mutableStateOf<Async<List<Bitmap>>>(Async.Loading) }
    LaunchedEffect(docId) {
        pages = runCatching { loadPreviewBitmaps(isPdf, context, docId, ServiceLocator.docs.fileBytes(docId)) }.fold(
            { if (it.isEmpty()) Async.Error("无法预览该文件") else Async.Success(it) },
            { Async.Error(it.message ?: "预览加载失败") },
        )
    }
    Box(modifier.fillMaxWidth()) {
        when (val p = pages) {
            Async.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            is Async.Error -> Text(p.message, Modifier.align(Alignment.Center), color = danger, style = MaterialTheme.typography.bodyMedium)
            is Async.Success -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                itemsIndexed(p.data) { i, page ->
                    Image(
                        page.asImageBitmap(),
                        contentDescription = "预览 ${i + 1}",
                        modifier = Modifier.fillMaxWidth().border(1.dp, line),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
    }
}
