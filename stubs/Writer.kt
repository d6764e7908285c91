// Plain stand-in for the backend's "AI": chat replies, research / earnings / X-digest reports with
// their citations, revisions and screener results. No answer is a fixed text: each is assembled
// from the request (question, topic, instructions, scope, query) and the stored data (the market
// history of stubs/market.json, the user's watchlist, documents and conversation).
package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A generated text; a task that ends with [error] set fails. */
internal class Draft(val md: String, val cites: List<JsonObject> = emptyList(), val error: String? = null)

internal class Writer(private val market: Market) {

    fun facts(s: Sym): List<String> {
        val t = s.tail(20)
        return listOf(
            "${s.label}最新价 ${f2(s.price)}，较昨收 ${String.format(java.util.Locale.ROOT, "%+.2f", s.change)}（${pc(s.pct)}）",
            "近 20 个交易日 ${pc(s.ret(20))}，区间 ${f2(t.min())} – ${f2(t.max())}，均价 ${f2(t.average())}",
            "近 250 个交易日 ${pc(s.ret(250))}；市盈率 ${f2(s.pe)}，股息率 ${f2(s.div)}%",
        )
    }

    /** The lines of [text] that share the most words (CJK: character pairs) with [q]. */
    fun relevant(text: String, q: String, n: Int = 2): List<String> {
        val keys = Regex("[a-z0-9]+|[\\u4e00-\\u9fff]+").findAll(q.lowercase()).flatMap { m ->
            val w = m.value
            if (w[0].code >= 0x4e00 && w.length > 2) w.windowed(2).asSequence() else sequenceOf(w)
        }.toSet()
        return text.lines().map { it.trim().trimStart('#', '>', '-', '|', ' ') }.filter { it.length > 3 }
            .sortedByDescending { l -> keys.count { it in l.lowercase() } }.take(n)
    }

    fun reply(q: String, subs: List<Sym>, refs: List<Doc>, qa: Doc?, turns: Int): String = buildString {
        append("关于「${q.take(80)}」")
        append(if (subs.isEmpty()) "，暂未关联到行情数据。\n\n" else "，结合最新行情整理如下：\n\n")
        val risk = listOf("风险", "波动", "risk").any { it in q.lowercase() }
        for (s in subs) {
            append("**${s.label}**\n\n")
            facts(s).forEach { append("- ").append(it).append('\n') }
            if (risk) append("- 近 60 日年化波动率 ${f2(s.volatility())}%\n")
            append('\n')
        }
        if (qa != null) qa.text()?.let { t ->
            append("报告《${qa.name}》中的相关内容：\n\n")
            relevant(t, q).forEach { append("> ").append(it).append("\n\n") }
        }
        for (d in refs) {
            append("参考《[${d.name}](aya-doc://${d.id})》")
            val t = d.text()
            if (t != null) append("：").append(relevant(t, q, 1).firstOrNull().orEmpty()) else append("（${d.size} 字节）")
            append("\n\n")
        }
        if (turns > 0) append("（已结合本对话此前的 $turns 条消息。）\n\n")
        append("以上依据行情数据整理，不构成投资建议。")
    }

    private fun cite(id: Int, anchor: String, tool: String, desc: String) = obj(
        "id" to id, "kind" to "cited", "anchor" to anchor, "anchored" to true, "inline" to true, "table" to false,
        "source" to obj("tool" to tool, "desc" to desc), "verified" to true,
    )

    private fun StringBuilder.asks(head: String, ins: String?) {
        val items = ins.orEmpty().split('；', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (items.isEmpty()) return
        append("\n## ").append(head).append("\n\n")
        items.forEach { append("- 已按要求处理：").append(it).append('\n') }
    }

    fun research(topic: String, ins: String?, subs: List<Sym>): Draft {
        val cites = ArrayList<JsonObject>()
        val md = buildString {
            append("# ").append(topic).append("\n\n> 深度研究 · 数据截至 ").append(market.asOf)
            if (subs.isNotEmpty()) append(" · 覆盖 ").append(subs.joinToString("、") { it.label })
            append("\n\n## 摘要\n\n")
            if (subs.isEmpty()) {
                append("「${topic}」未关联到可用的行情数据：请在主题中写明标的代码或名称，或先添加自选。\n")
            } else {
                val best = subs.maxBy { it.ret(250) }
                val worst = subs.minBy { it.ret(250) }
                append("围绕「${topic}」，${best.label}近 250 个交易日表现最强（${pc(best.ret(250))}）")
                if (worst !== best) append("，${worst.label}最弱（${pc(worst.ret(250))}）")
                append("。\n\n## 行情概览\n\n| 标的 | 最新价 | 日涨跌 | 近 20 日 | 近 250 日 | 市盈率 |\n| --- | --- | --- | --- | --- | --- |\n")
                subs.forEach { append("| ${it.label} | ${f2(it.price)} | ${pc(it.pct)} | ${pc(it.ret(20))} | ${pc(it.ret(250))} | ${f2(it.pe)} |\n") }
                append("\n## 要点\n\n")
                for (s in subs) {
                    val quote = facts(s)[0]
                    val ma = s.tail(60).average()
                    val up = s.price >= ma
                    val trend = "${s.label}现价${if (up) "高于" else "低于"} 60 日均线 ${f2(ma)}，短期趋势${if (up) "偏强" else "偏弱"}"
                    append("- ").append(quote).append("\n- ").append(trend).append('\n')
                    cites += cite(cites.size + 1, quote, "quote", "东方财富实时行情 ${s.symbol}")
                    cites += cite(cites.size + 1, trend, "kline", "日 K 线（近 60 个交易日）${s.symbol}")
                }
                append("\n## 风险提示\n\n")
                subs.forEach { append("- ${it.label}近 60 日年化波动率 ${f2(it.volatility())}%，股息率 ${f2(it.div)}%。\n") }
            }
            asks("写作要求", ins)
            append("\n## 资料来源\n\n- 实时行情：东方财富\n- 日 K 线：腾讯证券、东方财富数据中心\n")
        }
        return Draft(md, cites)
    }

    fun earnings(symbol: String, s: Sym?, basis: String, ins: String?): Draft {
        val head = "# ${s?.label ?: symbol} 季报点评\n\n"
        if (s == null) return Draft("${head}正在获取行情……\n", error = "未找到 $symbol 的行情数据，无法生成季报点评")
        val n = s.closes.size
        // 63 trading days ending at index e: (first close, last close)
        fun span(e: Int) = s.closes[e - 63] to s.closes[e]
        fun chg(p: Pair<Double, Double>) = (p.second / p.first - 1) * 100
        val cur = span(n - 1)
        val prevQ = span(n - 64)
        val lastY = span(n - 251)
        val both = "qoq" !in basis && "yoy" !in basis
        val cites = ArrayList<JsonObject>()
        val md = buildString {
            append(head).append("> 对比口径：")
            append(mapOf("qoq_yoy" to "环比 + 同比", "qoq" to "环比", "yoy" to "同比")[basis] ?: basis)
            append(" · 数据截至 ").append(market.asOf).append("\n\n## 季度股价表现\n\n| 区间 | 期初 | 期末 | 涨跌幅 |\n| --- | --- | --- | --- |\n")
            listOf("本季（近 63 个交易日）" to cur, "上一季" to prevQ, "去年同期" to lastY).forEach { (k, p) ->
                append("| $k | ${f2(p.first)} | ${f2(p.second)} | ${pc(chg(p))} |\n")
            }
            append("\n## 解读\n\n")
            if (both || "qoq" in basis) {
                val l = "环比：本季 ${pc(chg(cur))}，上一季 ${pc(chg(prevQ))}，${if (chg(cur) >= chg(prevQ)) "走势改善" else "走势放缓"}"
                append("- ").append(l).append('\n')
                cites += cite(cites.size + 1, l, "kline", "日 K 线（近 126 个交易日）${s.symbol}")
            }
            if (both || "yoy" in basis) {
                val l = "同比：本季 ${pc(chg(cur))}，去年同期 ${pc(chg(lastY))}，${if (chg(cur) >= chg(lastY)) "强于去年同期" else "弱于去年同期"}"
                append("- ").append(l).append('\n')
                cites += cite(cites.size + 1, l, "kline", "日 K 线（近 313 个交易日）${s.symbol}")
            }
            append("- 估值：市盈率 ${f2(s.pe)}，股息率 ${f2(s.div)}%，近 60 日年化波动率 ${f2(s.volatility())}%\n")
            asks("关注点", ins)
        }
        return Draft(md, cites)
    }

    /** X-digest scope → (label, symbols in scope). */
    fun scopeOf(scope: JsonObject): Pair<String, List<Sym>> = when (scope.s("kind")) {
        "markets" -> {
            val m = scope.list("markets").firstOrNull() ?: "global"
            (mapOf("us" to "美股", "hk" to "港股", "cn" to "A 股", "global" to "全球")[m] ?: m) to market.syms.filter {
                m == "global" || it.market == m || (m == "cn" && it.market in setOf("sh", "sz", "bj"))
            }
        }
        "industry" -> market.syms.filter { it.group == scope.s("industry") }.let { (it.firstOrNull()?.groupZh ?: scope.s("industry") ?: "行业") to it }
        else -> scope.list("tickers").let { labels ->
            "自选 ${labels.size} 个标的" to labels.mapNotNull { l -> market.syms.firstOrNull { it.code.equals(l.substringBefore(' '), true) } }
        }
    }

    fun digest(scope: JsonObject, ins: String?): Draft {
        val (label, subs) = scopeOf(scope)
        val hours = scope["hours"]?.jsonPrimitive?.intOrNull ?: 24
        val days = (hours / 24).coerceIn(1, 3)
        val head = "# X 动态日报 · $label · 近 $hours 小时\n\n"
        if (subs.isEmpty()) return Draft("${head}正在汇总……\n", error = "范围「${label}」内没有可用的标的")
        val moves = subs.map { it to it.ret(days) }.sortedByDescending { kotlin.math.abs(it.second) }
        val top = moves.first()
        val hot = "${top.first.label}近 $hours 小时 ${pc(top.second)}，为本范围内波动最大的标的"
        val md = buildString {
            append(head).append("> 范围：${label}（${subs.size} 个标的）· 生成时间 ${now()}\n\n## 异动标的\n\n")
            append("| 标的 | 最新价 | 近 $hours 小时 |\n| --- | --- | --- |\n")
            moves.forEach { (s, r) -> append("| ${s.label} | ${f2(s.price)} | ${pc(r)} |\n") }
            append("\n## 讨论要点\n\n- ").append(hot).append('\n')
            append("- 上涨 ${moves.count { it.second > 0 }} 个、下跌 ${moves.count { it.second < 0 }} 个，平均 ${pc(moves.map { it.second }.average())}\n")
            asks("补充要求", ins)
        }
        return Draft(md, listOf(cite(1, hot, "quote", "东方财富实时行情 ${top.first.symbol}")))
    }

    fun screen(query: String, depth: String): Pair<Draft, List<JsonObject>> {
        val q = query.lowercase()
        val markets = buildSet {
            if (listOf("美股", "美国", "us").any { it in q }) add("us")
            if (listOf("港股", "香港", "hk").any { it in q }) add("hk")
            if (listOf("a股", "沪", "上证", "科创").any { it in q }) add("sh")
            if (listOf("深市", "深圳", "创业板").any { it in q }) add("sz")
            if ("北交所" in q) add("bj")
        }
        val groups = market.syms.filter { it.groupZh.take(2) in q }.map { it.group }.toSet()
        val pool = market.syms.filter { (markets.isEmpty() || it.market in markets) && (groups.isEmpty() || it.group in groups) }
        val rule: Triple<String, (Sym) -> Double, (Sym) -> String> = when {
            listOf("低估", "估值", "市盈", "pe").any { it in q } -> Triple("市盈率从低到高", { s -> s.pe }, { s -> "市盈率 ${f2(s.pe)}" })
            listOf("股息", "分红", "高息").any { it in q } -> Triple("股息率从高到低", { s -> -s.div }, { s -> "股息率 ${f2(s.div)}%" })
            listOf("超跌", "回调", "下跌").any { it in q } -> Triple("近 20 日跌幅从大到小", { s -> s.ret(20) }, { s -> "近 20 日 ${pc(s.ret(20))}" })
            listOf("动量", "强势", "涨").any { it in q } -> Triple("近 20 日涨幅从大到小", { s -> -s.ret(20) }, { s -> "近 20 日 ${pc(s.ret(20))}" })
            else -> Triple("近 250 日涨幅从大到小", { s -> -s.ret(250) }, { s -> "近 250 日 ${pc(s.ret(250))}" })
        }
        val picked = pool.sortedBy(rule.second).take(if (depth == "deep") 8 else 5)
        val results = picked.map { s ->
            obj("symbol" to s.symbol, "name" to s.name, "market" to s.market,
                "metrics" to "市盈率 ${f2(s.pe)} · 股息率 ${f2(s.div)}% · 近 20 日 ${pc(s.ret(20))}",
                "reason" to "${rule.first}：${rule.third(s)}")
        }
        val md = buildString {
            append("# 选股：$query\n\n> 深度：$depth · 候选池 ${pool.size} 个标的")
            if (markets.isNotEmpty()) append(" · 市场 ").append(markets.joinToString("/"))
            if (groups.isNotEmpty()) append(" · 行业 ").append(pool.map { it.groupZh }.distinct().joinToString("/"))
            append(" · 排序：${rule.first}\n\n")
            if (picked.isEmpty()) append("没有符合条件的标的。\n") else {
                append("| 标的 | 市盈率 | 股息率 | 近 20 日 | 近 250 日 |\n| --- | --- | --- | --- | --- |\n")
                picked.forEach { append("| ${it.label} | ${f2(it.pe)} | ${f2(it.div)}% | ${pc(it.ret(20))} | ${pc(it.ret(250))} |\n") }
                append("\n命中 ${picked.size} 个标的。\n")
            }
        }
        return Draft(md, error = if (picked.isEmpty()) "没有符合「${query}」的标的" else null) to results
    }
}
