// Stand-in for the market-data hosts that DirectPrices and DirectSearch call straight from the
// device, each answering in its own shape: push2.eastmoney.com (quote, batch quotes, US secid
// probe), datacenter.eastmoney.com (A-share daily closes, newest first), web.ifzq.gtimg.cn (HK/US
// daily kline), smartbox.gtimg.cn (US code lookup and CJK search) and query2.finance.yahoo.com
// (Latin search). The symbols come from stubs/market.json; each one's daily history is generated
// deterministically from its last close, drift, volatility and seed.
package stubs

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class Sym(o: JsonObject, groups: JsonObject, val dates: List<LocalDate>) {
    val symbol = o.s("symbol")!!
    val market = symbol.substringBefore('.')
    val code = symbol.substringAfter('.')
    val name = o.s("name")!!
    val en = o.s("en")!!
    val long = o.s("long") ?: en
    val alias = o.s("alias") ?: name
    val group = o.s("group") ?: "other"
    val groupZh = (groups[group] as? JsonArray)?.let { (it[0] as JsonPrimitive).content } ?: "综合/其他"
    val groupEn = (groups[group] as? JsonArray)?.let { (it[1] as JsonPrimitive).content } ?: "Other"
    val tq = o.s("tq").orEmpty()
    private val em = o.s("em") ?: "105"
    val pe = o.s("pe")!!.toDouble()
    val div = o.s("div")!!.toDouble()
    val closes: DoubleArray = run {
        val rnd = Random(o.s("seed")!!.toLong())
        val drift = o.s("drift")!!.toDouble()
        val vol = o.s("vol")!!.toDouble()
        val c = DoubleArray(dates.size)
        c[c.size - 1] = o.s("last")!!.toDouble()
        for (k in c.size - 1 downTo 1) c[k - 1] = c[k] / (1 + drift + vol * rnd.nextGaussian())
        DoubleArray(c.size) { r2(c[it]) }
    }
    val dec = if (market == "us" || market == "hk") 3 else 2
    val price: Double get() = closes.last()
    val prev: Double get() = closes[closes.size - 2]
    val change: Double get() = price - prev
    val pct: Double get() = change / prev * 100
    val label: String get() = "${name}（${code}）"
    fun ret(n: Int): Double = (price / closes[closes.size - 1 - n] - 1) * 100
    fun tail(n: Int): List<Double> = closes.takeLast(n)
    fun volatility(n: Int = 60): Double {
        val r = tail(n + 1).zipWithNext { a, b -> b / a - 1 }
        val m = r.average()
        return sqrt(r.sumOf { (it - m) * (it - m) } / r.size * 252) * 100
    }
    fun candles(days: Int): List<Pair<String, Double>> = dates.takeLast(days).map { it.toString() }.zip(tail(days))
    val secid: String get() = when (market) {
        "us" -> "$em.$code"
        "hk" -> "116.$code"
        else -> (if (market == "sh") "1." else "0.") + code
    }
    val yahoo: String get() = when (market) {
        "us" -> code
        "hk" -> code.toInt().toString().padStart(4, '0') + ".HK"
        "sh" -> "$code.SS"
        else -> "$code.${market.uppercase()}"
    }
}

internal fun r2(d: Double): Double = (d * 100).roundToLong() / 100.0
internal fun f2(d: Double): String = String.format(Locale.ROOT, "%.2f", d)
internal fun pc(d: Double): String = String.format(Locale.ROOT, "%+.2f%%", d)

internal class Market(text: String) {
    /** 500 weekdays ending with the last weekday up to today. */
    val dates: List<LocalDate> = run {
        // Every weekday counts as a trading day here, with no exchange holidays, unlike the real
        // daily series of any of these markets.
        val out = ArrayList<LocalDate>()
        var d = LocalDate.now(ZoneOffset.UTC)
        while (out.size < 500) {
            if (d.dayOfWeek.value <= 5) out.add(d)
            d = d.minusDays(1)
        }
        out.reversed()
    }
    val syms: List<Sym> = Json.parseToJsonElement(text).jsonObject.let { root ->
        root["symbols"]!!.jsonArray.map { Sym(it.jsonObject, root["groups"]!!.jsonObject, dates) }
    }
    val asOf: String get() = dates.last().toString()

    fun find(symbol: String): Sym? {
        val m = symbol.substringBefore('.', "").lowercase()
        val c = symbol.substringAfter('.', "").uppercase()
        return syms.firstOrNull {
            it.market == m && (it.code.uppercase() == c || (m == "hk" && c.toIntOrNull()?.let { n -> n == it.code.toIntOrNull() } == true))
        }
    }

    /** Symbols a text names by code, Chinese name or English short name. */
    fun mentioned(text: String): List<Sym> {
        val t = text.lowercase()
        return syms.filter { s ->
            s.name in text || s.alias in text || listOf(s.code, s.en).any { w ->
                Regex("(?<![a-z0-9])${Regex.escape(w.lowercase())}(?![a-z0-9])").containsMatchIn(t)
            }
        }
    }

    fun search(q: String): List<Sym> {
        val k = q.trim().lowercase()
        if (k.isEmpty()) return emptyList()
        return syms.filter { s -> listOf(s.symbol, s.code, s.name, s.alias, s.en, s.long, s.yahoo).any { k in it.lowercase() } }
    }

    /** null: not a market-data host. */
    fun handle(c: Call): Res? {
        val p = c.path.joinToString("/")
        val res = when (c.host) {
            "push2.eastmoney.com" -> when (p) {
                "api/qt/stock/get" -> stockGet(c.query["secid"].orEmpty())
                "api/qt/ulist.np/get" -> ulist(c.query["secids"].orEmpty())
                else -> null
            }
            "datacenter.eastmoney.com" -> if (p == "securities/api/data/get") datacenter(c) else null
            "web.ifzq.gtimg.cn" -> if (p == "appstock/app/fqkline/get") fqkline(c.query["param"].orEmpty()) else null
            "smartbox.gtimg.cn" -> if (p == "s3") smartbox(c.query["t"].orEmpty(), c.query["q"].orEmpty()) else null
            "query2.finance.yahoo.com" -> if (p == "v1/finance/search") yahoo(c.query["q"].orEmpty()) else null
            else -> return null
        }
        return res ?: err(404, "not found")
    }

    private fun scaled(s: Sym, v: Double) = (v * 10.0.pow(s.dec)).roundToLong()

    private fun stockGet(secid: String): Res {
        val s = syms.firstOrNull { it.secid == secid }
        return json(200, obj("rc" to 0, "data" to (s?.let {
            obj(
                "f43" to scaled(it, it.price), "f57" to it.code, "f58" to it.name, "f59" to it.dec, "f60" to scaled(it, it.prev),
            )
        } ?: JsonNull)))
    }

    private fun ulist(secids: String): Res {
        val rows = secids.split(',').mapNotNull { id -> syms.firstOrNull { it.secid == id } }.map {
            obj(
                "f1" to it.dec, "f2" to scaled(it, it.price), "f3" to (it.pct * 100).roundToLong(),
                "f12" to it.code, "f13" to it.secid.substringBefore('.').toInt(),
            )
        }
        return json(200, obj("rc" to 0, "data" to if (rows.isEmpty()) JsonNull else obj("total" to rows.size, "diff" to rows)))
    }

    private fun datacenter(c: Call): Res {
        val secu = Regex("SECUCODE=\"([^\"]+)\"").find(c.query["filter"].orEmpty())?.groupValues?.get(1).orEmpty()
        val s = find(secu.substringAfter('.').lowercase() + "." + secu.substringBefore('.'))
            ?: return json(200, obj("result" to JsonNull, "success" to false, "message" to "返回数据为空", "code" to 9201))
        val rows = s.candles(c.query["ps"]?.toIntOrNull() ?: 50).reversed().map { (d, v) ->
            obj("SECUCODE" to secu, "TRADE_DATE" to "$d 00:00:00", "CLOSE_PRICE" to v)
        }
        // The page count is always 1 and all requested rows come back in one answer, whatever page
        // size or page number is asked for, unlike the real datacenter API, which splits longer
        // results into pages.
        return json(200, obj("result" to obj("pages" to 1, "data" to rows, "count" to rows.size), "success" to true, "code" to 0))
    }

    private fun fqkline(param: String): Res {
        val p = param.split(',')
        val q = p[0]
        val days = p.getOrNull(4)?.toIntOrNull() ?: 320
        val s = when {
            q.startsWith("hk") -> find("hk." + q.drop(2))
            q.startsWith("us") -> syms.firstOrNull { it.market == "us" && it.tq.uppercase() == q.drop(2) }
            else -> null
        } ?: return json(200, obj("code" to 0, "msg" to "", "data" to obj()))
        var prev = s.closes[maxOf(0, s.closes.size - days - 1)]
        val rows = s.candles(days).mapIndexed { i, (d, close) ->
            val open = prev.also { prev = close }
            // Open is the previous close, high and low sit a fixed 0.6% beyond the open-close
            // range, and volume is derived from the close's hash code, so unlike real kline rows
            // these carry no information beyond the close series.
            listOf(d, f2(open), f2(close), f2(maxOf(open, close) * 1.006), f2(minOf(open, close) * 0.994),
                ((1_000_000 + abs(close.hashCode() % 900_000)) * (1 + i % 3)).toString())
        }
        return json(200, obj("code" to 0, "msg" to "", "data" to obj(q to obj("qfqday" to rows))))
    }

    private fun smartbox(t: String, q: String): Res {
        val hits = if (t == "us") syms.filter { it.market == "us" && it.code.equals(q.trim(), ignoreCase = true) } else search(q)
        val recs = hits.joinToString("^") { s ->
            val esc = s.name.map { ch -> if (ch.code < 128) ch.toString() else String.format(Locale.ROOT, "\\u%04x", ch.code) }.joinToString("")
            "${s.market}~${if (s.market == "us") s.tq else s.code}~$esc~${s.code.lowercase()}~GP"
        }
        return text("application/x-javascript", "v_hint=\"${recs.ifEmpty { "N" }}\";")
    }

    private fun yahoo(q: String): Res {
        val quotes = search(q).map {
            obj("exchange" to it.market.uppercase(), "shortname" to it.en, "quoteType" to "EQUITY", "symbol" to it.yahoo, "longname" to it.long)
        }
        return json(200, obj("explains" to emptyList<Any>(), "count" to quotes.size, "quotes" to quotes, "news" to emptyList<Any>()))
    }
}
