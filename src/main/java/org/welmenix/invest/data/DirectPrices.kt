/*
 * Fetches a live quote and daily closing-price candles for symbols written as market.code, and
 * batch quotes for many symbols at once, straight from public HTTP endpoints. fetch and
 * batchQuotes are the entry points. They call parse, then resolveSecid (and resolveUsTqCode for US
 * candles) to turn a symbol into the id each endpoint expects, then getJson and the small JSON
 * helpers. Quotes, candles and the latest batch are kept in memory maps guarded by one mutex,
 * which is held only while reading or writing them and never across a request. Resolved US ids
 * also persist in SharedPreferences once init has run.
 */
package org.welmenix.invest.data

import android.content.Context
import android.content.SharedPreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.net.URLEncoder
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 端侧行情直取（直连东财/腾讯接口）。
 *
 *  - 实时行情 + 收盘：东财 stock/get（secid=市场.代码，f43 价格、f59 小数位、f60 昨收）
 *  - K 线：A 股/北交所 → 东财估值分析历史（RPT_VALUEANALYSIS_DET）；港/美 → 腾讯 fqkline 日线
 *  - 批量行情：东财 ulist（60s 缓存）
 *  - 缓存：Mutex 保护内存缓存 + TTL 报价12min/K线12h + 30 天 secid/tq-code 常驻表
 *
 * 网络请求走 Dispatchers.IO。
 */
object DirectPrices {

    private const val UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Shared by every request, and each request times out after 6 seconds.
     */
    internal val client = HttpClient(OkHttp) {
        install(HttpTimeout) { requestTimeoutMillis = 6_000 }
        // With expectSuccess off the client does not throw on error statuses, so getText checks
        // the status itself.
        expectSuccess = false
    }

    // 30 天常驻：symbol→secid、美股 symbol→tq-code
    private lateinit var prefs: SharedPreferences
    // 内存缓存，由 mutex 保护
    private val mutex = Mutex()
    /**
     * at is the wall-clock millisecond time the value was stored, and each TTL is measured from
     * it.
     */
    private data class Cached<T>(val value: T, val at: Long)
    private val quoteCache = HashMap<String, Cached<PriceQuote>>()
    private val klineCache = HashMap<String, Cached<List<PriceCandle>>>()
    /**
     * Holds only the most recent batch, so a request for a different symbol set replaces it.
     */
    private var batchCache: Cached<Map<String, LiteQuote>>? = null
    private var batchKey = ""

    private const val QUOTE_TTL = 12 * 60 * 1000L
    private const val KLINE_TTL = 12 * 60 * 60 * 1000L
    private const val BATCH_TTL = 60 * 1000L
    private const val PINNED_30D = 30L * 24 * 60 * 60 * 1000L

    /**
     * Must run before the 30-day store is used; until then cached30d and save30d silently do
     * nothing.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("direct_prices", Context.MODE_PRIVATE)
    }

    // ---- 公共入口 ----

    /** 实时行情 + K 线（K 线失败时为空列表）。 */
    suspend fun fetch(symbol: String, days: Int): PricesResponse = coroutineScope {
        val (market, code) = parse(symbol)
        // Quote and candles load in parallel. A quote failure propagates and cancels the candle
        // job, while any candle failure becomes an empty list, including the empty-result
        // exception from kline.
        val quoteJob = async { quote(market, code, symbol) }
        val klineJob = async { runCatching { kline(market, code, symbol, days) }.getOrDefault(emptyList()) }
        val quote = quoteJob.await()
        val candles = klineJob.await()
        PricesResponse(quote, candles)
    }

    /** 批量实时行情 + 涨跌幅（60s 缓存）。 */
    suspend fun batchQuotes(symbols: List<String>): Map<String, LiteQuote> {
        // Sorting makes the key independent of input order, so [b, a] and [a, b] both give "a,b".
        val key = symbols.sorted().joinToString(",")
        // The lock covers only the cache check and is released before any network work.
        mutex.withLock {
            val c = batchCache
            if (c != null && batchKey == key && now() - c.at < BATCH_TTL) return c.value
        }
        // secid → symbol，解析失败的 symbol 被跳过
        val secidToSym = coroutineScope {
            symbols.map { sym ->
                async(Dispatchers.IO) {
                    runCatching {
                        val (m, c) = parse(sym)
                        resolveSecid(m, c, sym) to sym
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull().toMap()
        }
        if (secidToSym.isEmpty()) return emptyMap()
        val secids = secidToSym.keys.joinToString(",")
        // This is a non-local return, so a failed request yields an empty map and leaves the cache
        // untouched.
        val resp = runCatching {
            getJson("https://push2.eastmoney.com/api/qt/ulist.np/get?secids=$secids&fields=f1,f2,f3,f12,f13")
        }.getOrElse { return emptyMap() }
        val diff = obj(resp, "data")?.get("diff") as? JsonArray ?: return emptyMap()
        val out = HashMap<String, LiteQuote>()
        for (e in diff) {
            val o = e as? JsonObject ?: continue
            val code = str(o, "f12") ?: continue
            val mkt = num(o, "f13")?.toInt() ?: continue
            val p = num(o, "f2") ?: continue
            // Rows are matched back to symbols by rebuilding the market.code secid from f13 and
            // f12.
            val sym = secidToSym["$mkt.$code"] ?: continue
            val dec = num(o, "f1")?.toInt() ?: 2
            val chg = num(o, "f3") ?: 0.0
            // The price is scaled by the decimal count (12345 with 2 decimals gives 123.45), and
            // f3 is divided by 100 (288 gives 2.88).
            out[sym] = LiteQuote(p / 10.0.pow(dec), chg / 100)
        }
        // A successful response is cached even if some symbols produced no row.
        mutex.withLock { batchCache = Cached(out, now()); batchKey = key }
        return out
    }

    // ---- symbol 解析 ----

    internal fun parse(symbol: String): Pair<String, String> {
        // limit = 2 keeps any further dots in the code, and the market prefix is case-insensitive:
        // "SH.600000" becomes ("sh", "600000").
        val parts = symbol.split(".", limit = 2)
        require(parts.size == 2 && parts[0].lowercase() in setOf("us", "hk", "sh", "sz", "bj")) {
            "unsupported symbol $symbol"
        }
        return parts[0].lowercase() to parts[1]
    }

    internal suspend fun quote(market: String, code: String, symbol: String): PriceQuote {
        mutex.withLock {
            val c = quoteCache[symbol]
            if (c != null && now() - c.at < QUOTE_TTL) return c.value
        }
        val secid = resolveSecid(market, code, symbol)
        val resp = getJson(
            "https://push2.eastmoney.com/api/qt/stock/get" +
                "?secid=$secid&fields=f43,f44,f45,f46,f57,f58,f59,f60,f116,f167",
        )
        val d = obj(resp, "data") ?: throw IllegalStateException("no quote $secid")
        val raw = num(d, "f43") ?: throw IllegalStateException("no price $secid")
        val dec = num(d, "f59")?.toInt() ?: 2
        // Price and previous close share one decimal count.
        val price = raw / 10.0.pow(dec)
        val prevRaw = num(d, "f60")
        val prev = prevRaw?.let { it / 10.0.pow(dec) }
        val change = if (prev != null) price - prev else 0.0
        // The percentage is rounded to two places. Price 123.45 against prev 120.00 gives change
        // 3.45; 3.45/120*10000 = 287.5 rounds to 288, which gives 2.88. A missing or zero prev
        // yields 0.0.
        val changePct = if (prev != null && prev != 0.0)
            (((change / prev) * 100 * 100).roundToLong()) / 100.0 else 0.0
        val q = PriceQuote(price, (change * 10000).roundToLong() / 10000.0, changePct)
        mutex.withLock { quoteCache[symbol] = Cached(q, now()) }
        return q
    }

    // ---- secid / tq-code 解析（30 天常驻） ----

    internal suspend fun resolveSecid(market: String, code: String, symbol: String): String {
        // A-share and HK ids are built without a request. "hk.700" becomes "116.00700" because the
        // code is reparsed as an integer and padded to five digits, so a non-numeric HK code
        // throws NumberFormatException.
        when (market) {
            "sh", "sz", "bj" -> return (if (market == "sh") "1." else "0.") + code
            "hk" -> return "116." + code.toInt().toString().padStart(5, '0')
        }
        // us：依次试探 105/106/107 市场号
        val key = "px.secid.$symbol"
        // cached30d returns null when the entry is absent or older than 30 days.
        cached30d(key)?.let { return it }
        // Prefixes are tried in this order, and the first that returns a price is saved. Request
        // failures count as misses.
        for (p in listOf("105", "106", "107")) {
            val cand = "$p.${code.uppercase()}"
            val d = runCatching {
                obj(getJson("https://push2.eastmoney.com/api/qt/stock/get?secid=$cand&fields=f43,f57"), "data")
            }.getOrNull()
            if (d != null && num(d, "f43") != null) {
                save30d(key, cand)
                return cand
            }
        }
        throw IllegalStateException("us secid not found $code")
    }

    // ---- K线 ----

    internal suspend fun kline(market: String, code: String, symbol: String, days: Int): List<PriceCandle> {
        // Days is part of the key, so each range for a symbol is cached separately.
        val key = "$symbol.$days"
        mutex.withLock {
            val c = klineCache[key]
            if (c != null && now() - c.at < KLINE_TTL) return c.value
        }
        val out = if (market == "hk" || market == "us") {
            tencentKline(market, code, symbol, days)
        } else {
            cnValuationKline(market, code, days)
        }
        // An empty result is thrown rather than cached, so the next call retries.
        if (out.isEmpty()) throw IllegalArgumentException("empty kline $symbol")
        mutex.withLock { klineCache[key] = Cached(out, now()) }
        return out
    }

    /** 港/美 日线（优先 qfqday，否则 day）。 */
    private suspend fun tencentKline(market: String, code: String, symbol: String, days: Int): List<PriceCandle> {
        val q = if (market == "hk") {
            "hk" + code.toInt().toString().padStart(5, '0')
        } else {
            "us" + resolveUsTqCode(code, symbol)
        }
        val enc = URLEncoder.encode(q, "UTF-8")
        val url = "https://web.ifzq.gtimg.cn/appstock/app/fqkline/get?param=$enc,day,,,$days,qfq"
        val root = getJson(url)
        val sec = obj(root, "data")?.get(q) as? JsonObject ?: return emptyList()
        // qfqday is preferred, and day is used when it is absent or not an array.
        val rows = (sec["qfqday"] ?: sec["day"]) as? JsonArray ?: return emptyList()
        // 每条行数组：index0 为日期，close 取 index2
        return rows.mapNotNull { row ->
            val a = row as? JsonArray ?: return@mapNotNull null
            if (a.size < 3) return@mapNotNull null
            val d = (a[0] as? JsonPrimitive)?.content ?: return@mapNotNull null
            // A row whose third element is not a number is skipped rather than failing the whole
            // list.
            val cl = (a[2] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
            PriceCandle(d, cl)
        }
    }

    /** 美股 tq-code 解析（smartbox），30 天常驻。 */
    private suspend fun resolveUsTqCode(code: String, symbol: String): String {
        val key = "px.tqcode.$symbol"
        cached30d(key)?.let { return it }
        val url = "https://smartbox.gtimg.cn/s3/?v=2&t=us&q=${URLEncoder.encode(code, "UTF-8")}&num=5"
        val js = getText(url, referer = "https://stockapp.finance.qq.com/")
        // The response is script text, not JSON, so the quoted v_hint value is pulled out with a
        // regex.
        val m = Regex("""v_hint="([^"]*)"""").find(js)
            ?: throw IllegalStateException("smartbox no hint $code")
        val hits = m.groupValues[1]
        // Entries are separated by ^ and fields by ~; the second field is the candidate code.
        for (item in hits.split("^")) {
            val f = item.split("~")
            if (f.size < 2) continue
            val raw = f[1].trim()
            val stripped = raw.replace(Regex("\\.[a-z]+$", RegexOption.IGNORE_CASE), "").uppercase()
            // Only a candidate with a dotted suffix counts. "AAPL.OQ" strips to "AAPL", matches
            // code "aapl" and is saved as "AAPL.OQ", while a bare "AAPL" is skipped.
            if (stripped == code.uppercase() && raw.contains(".")) {
                val tq = raw.uppercase()
                save30d(key, tq)
                return tq
            }
        }
        throw IllegalStateException("smartbox no match $code")
    }

    /** A 股 / 北交所 日线：东财估值分析历史，结果反转后返回。 */
    private suspend fun cnValuationKline(market: String, code: String, days: Int): List<PriceCandle> {
        val secucode = "$code.${market.uppercase()}"
        val filter = "(SECUCODE=\"$secucode\")"
        val enc = URLEncoder.encode(filter, "UTF-8")
        // ps=$days asks for that many rows on the first page.
        val url = "https://datacenter.eastmoney.com/securities/api/data/get" +
            "?type=RPT_VALUEANALYSIS_DET&sty=ALL&filter=$enc" +
            "&p=1&ps=$days&sr=-1&st=TRADE_DATE&source=HSF10&client=PC"
        val resp = getJson(url)
        val arr = obj(resp, "result")?.get("data") as? JsonArray ?: return emptyList()
        // Rows are reversed before mapping, so the last row returned becomes the first candle.
        return arr.reversed().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val date = str(o, "TRADE_DATE") ?: return@mapNotNull null
            val close = num(o, "CLOSE_PRICE") ?: return@mapNotNull null
            // Keeps the first ten characters of the trade date, which drops any time part.
            PriceCandle(date.take(10), close)
        }
    }

    // ---- IO ----

    private suspend fun getText(url: String, referer: String? = null): String = withContext(Dispatchers.IO) {
        // Every URL passes through Hosts.map before the request.
        val resp = client.get(Hosts.map(url)) {
            header("User-Agent", UA)
            if (referer != null) header("Referer", referer)
        }
        // Any status outside 200 to 299 throws, and callers either propagate it or treat it as a
        // miss.
        if (resp.status.value !in 200..299) throw IllegalArgumentException("http ${resp.status.value}")
        resp.bodyAsText()
    }

    /**
     * Throws if the body is not JSON or its root is not an object.
     */
    private suspend fun getJson(url: String): JsonObject =
        json.parseToJsonElement(getText(url)).jsonObject

    // ---- JSON 小工具 ----
    private fun obj(root: JsonObject, key: String): JsonObject? = root[key] as? JsonObject
    private fun str(root: JsonObject, key: String): String? = (root[key] as? JsonPrimitive)?.content
    /**
     * Returns null for a missing key, a nested value, or text that is not a number, such as "-".
     */
    private fun num(root: JsonObject, key: String): Double? =
        (root[key] as? JsonPrimitive)?.content?.toDoubleOrNull()

    private fun now(): Long = System.currentTimeMillis()

    // ---- 30 天常驻（SharedPreferences） ----
    private fun cached30d(key: String): String? {
        if (!::prefs.isInitialized) return null
        val ts = prefs.getLong("$key.at", 0L)
        // A key that was never saved reads timestamp 0, so it counts as expired.
        if (now() - ts > PINNED_30D) return null
        return prefs.getString(key, null)
    }

    private fun save30d(key: String, v: String) {
        if (!::prefs.isInitialized) return
        // The value and its timestamp are written in one edit; apply commits it asynchronously.
        prefs.edit().putString(key, v).putLong("$key.at", now()).apply()
    }
}
