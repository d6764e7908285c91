package org.welmenix.invest.ui.xpulse

// Chinese and English UI string tables and the lookup function that picks a string from them.

private val XT_ZH = mapOf(
    "tab.x" to "X 动态",
    "x.digest" to "X 动态日报", "x.history" to "历史日报",
    "x.generating" to "生成中…",
    "x.sheet.title" to "生成 X 动态日报",
    "x.sheet.desc" to "汇总 X（Twitter）上 KOL、机构与财经媒体的最新动态：大事速览 · 机构与媒体报道 · KOL 多空观点 · 热度与情绪变化。约 3-10 分钟，完成后出现在对话里。",
    "x.scope.markets" to "市场与行业", "x.scope.tickers" to "自选股",
    "x.market.us" to "美股", "x.market.hk" to "港股", "x.market.cn" to "A股",
    "x.mi.hint" to "单选一个市场或行业。选行业将生成跨市场的行业日报，含「一线产业信号」专节（流片/临床数据/交付量等一手产业事件，近 14 天）。",
    "x.noTickers" to "自选列表还是空的，先去「自选」页加几只股票",
    "x.start" to "开始生成",
    "x.started" to "日报已开始生成（约 3-10 分钟），完成后会以消息形式出现在对话里，可直接点开阅读或就内容追问。",
    "x.emptyHistory" to "还没有历史日报，点「X 动态日报」生成第一份",
    "x.handlesInfo" to "检索账号由 Aya 运营精选维护（80+ 个 KOL/媒体/机构账号，按领域分组，生成时自动选用相关组）",
    "x.hours" to "时间窗", "x.failed" to "生成失败",
    "x.groups.hint" to "已按行业自动分组；勾选要生成的组，生成时自动合并装箱（每份 ≤8 只，小组拼一份、大组均分），份数见下方按钮。长按股票可移动分组。",
    "x.groups.new" to "新建组", "x.groups.rename" to "重命名",
    "x.groups.delete" to "删除组（成员按行业归回）", "x.groups.namePh" to "组名（如：AI 算力）",
    "x.groups.moveTo" to "移到「%s」",
    "x.genN" to "生成 %d 份日报", "x.selectAll" to "全选", "x.deselectAll" to "取消全选",
    "x.startedN" to "已开始生成 %d 份日报（每份约 3-10 分钟），完成后会逐份以消息形式出现在对话里。",
    "x.startedPartial" to "已提交 %d/%d 份，其余失败：%s",
    "x.deleteConfirm" to "删除这份日报？此操作不可恢复。",
    "x.conv.sub" to "这里是 X 动态研究台：生成日报后可直接就内容追问，也可以问「X 上怎么看某只股票」",
    "common.ok" to "好", "common.cancel" to "取消", "common.delete" to "删除",
    "common.notice" to "提示", "common.retry" to "重试",
    "x.openDocFail" to "打开日报失败，请重试",
)

/**
 * English table, keyed like XT_ZH; xt(false, key) reads here first, so a key missing here shows
 * the Chinese text instead, and a key missing from both tables shows the raw key, e.g. xt(false,
 * "x.failed") gives "Failed". Because either table's string can answer the same key, the %d and %s
 * placeholders must match the Chinese entry in number, order and type: x.genN and x.startedN take
 * one %d, x.groups.moveTo one %s, and x.startedPartial takes %d, %d, %s. mapOf keeps the last
 * value for a repeated key, so a duplicated key silently replaces the earlier text. Text in the
 * strings such as "3-10 minutes", "80+" and "≤8" is only displayed; changing it changes no
 * behaviour.
 */
private val XT_EN = mapOf(
    "tab.x" to "X Pulse",
    "x.digest" to "X Daily Digest", "x.history" to "Past Digests",
    "x.generating" to "Generating…",
    "x.sheet.title" to "Generate X Daily Digest",
    "x.sheet.desc" to "Summarizes the latest from KOLs, institutions and financial media on X: key events · institutional & media coverage · KOL bull/bear views · buzz & sentiment shifts. Takes 3-10 minutes; appears in the chat when done.",
    "x.scope.markets" to "Markets & Industries", "x.scope.tickers" to "Watchlist",
    "x.market.us" to "US", "x.market.hk" to "HK", "x.market.cn" to "A-shares",
    "x.mi.hint" to "Pick one market or one industry. Industry picks generate a cross-market sector digest with a \"frontline industry signals\" section (tape-outs, clinical readouts, delivery data — past 14 days).",
    "x.noTickers" to "Your watchlist is empty — add some stocks first",
    "x.start" to "Generate",
    "x.started" to "Digest started (3-10 min). It will appear here as a message — tap to read, or ask follow-ups about it.",
    "x.emptyHistory" to "No digests yet — tap \"X Daily Digest\" to create one",
    "x.handlesInfo" to "Search accounts are curated by Aya (80+ KOL/media/institutional handles, grouped by sector and auto-selected for your scope)",
    "x.hours" to "Window", "x.failed" to "Failed",
    "x.groups.hint" to "Auto-grouped by industry. Check groups to generate — they are bin-packed at generation (≤8 stocks per digest; small groups share one, large groups split). Digest count shows on the button. Long-press a stock to move it.",
    "x.groups.new" to "New group", "x.groups.rename" to "Rename",
    "x.groups.delete" to "Delete group (members regroup by industry)",
    "x.groups.namePh" to "Group name (e.g. AI compute)",
    "x.groups.moveTo" to "Move to \"%s\"",
    "x.genN" to "Generate %d digests", "x.selectAll" to "Select all",
    "x.deselectAll" to "Clear all",
    "x.startedN" to "%d digests started (3-10 min each) — each will appear in the chat as a message when done.",
    "x.startedPartial" to "Submitted %d/%d; the rest failed: %s",
    "x.deleteConfirm" to "Delete this digest? This cannot be undone.",
    "x.conv.sub" to "This is your X research desk: generate a digest and ask follow-ups, or ask how X sees any stock",
    "common.ok" to "OK", "common.cancel" to "Cancel", "common.delete" to "Delete",
    "common.notice" to "Notice", "common.retry" to "Retry",
    "x.openDocFail" to "Failed to open digest, please retry",
)

// English falls back to Chinese, and both fall back to the key itself.
internal fun xt(zh: Boolean, key: String): String =
    if (zh) XT_ZH[key] ?: key else XT_EN[key] ?: XT_ZH[key] ?: key
