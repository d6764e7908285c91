/*
 * Turns a free-text query into stock symbols. It picks one of two remote search endpoints, fetches
 * the raw body through one shared OkHttp-backed client, and parses each reply into SearchItem
 * records with market-prefixed symbols such as "hk.00700" or "us.AAPL". Both parsers skip
 * malformed or unsupported entries and then drop repeated symbols. Non-2xx statuses and a smartbox
 * body without a hint propagate as exceptions to the caller of search.
 */
package org.welmenix.invest.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * On-device symbol search.
 *
 * Queries containing any CJK character go to Tencent smartbox; anything else
 * goes to Yahoo v1/finance/search.
 */
object DirectSearch {

    /**
     * One character in 0x4E00..0x9FFF routes the whole query, so "腾讯 HK" goes to smartbox.
     */
    suspend fun search(q: String): List<SearchItem> =
        if (q.any { it.code in 0x4E00..0x9FFF }) smartbox(q) else yahoo(q)

    // ── Yahoo ───────────────────────────────────────────────────────────────
    private suspend fun yahoo(q: String): List<SearchItem> {
        val url = "https://query2.finance.yahoo.com/v1/finance/search?q=${
            URLEncoder.encode(q, "UTF-8")
        }&quotesCount=10&newsCount=0&enableFuzzyQuery=false"
        val root = json.parseToJsonElement(String(getBytes(url), Charsets.UTF_8)).jsonObject
        // A missing or non-array "quotes" field yields an empty result rather than an error.
        val quotes = root["quotes"] as? JsonArray ?: return emptyList()
        val out = ArrayList<SearchItem>()
        for (e in quotes) {
            val obj = e as? JsonObject ?: continue
            // An entry with any other quoteType, or none at all, is skipped.
            if (str(obj, "quoteType") !in listOf("EQUITY", "ETF")) continue
            val sym = str(obj, "symbol") ?: continue
            val (code, exchange) = fromYahoo(sym) ?: continue
            // longname wins over shortname, and an entry with neither, or only blanks, is dropped.
            val name = (str(obj, "longname") ?: str(obj, "shortname") ?: "").trim()
            if (name.isEmpty()) continue
            out += SearchItem(code, name, exchange)
        }
        return dedupe(out)
    }

    /**
     * Returns (code, exchange) or null. "700.HK" gives ("hk.00700", "hk"), "600519.SS" gives
     * ("sh.600519", "sh") and "BRK-B" gives ("us.BRK-B", "us"). Other suffixes and non-numeric HK
     * bodies return null.
     */
    private fun fromYahoo(s: String): Pair<String, String>? {
        val u = s.uppercase()
        return when {
            u.endsWith(".HK") -> {
                val body = u.dropLast(3)
                val n = body.toIntOrNull() ?: return null
                "hk.${n.toString().padStart(5, '0')}" to "hk"
            }
            u.endsWith(".SS") -> "sh.${u.dropLast(3)}" to "sh"
            u.endsWith(".SZ") -> "sz.${u.dropLast(3)}" to "sz"
            !u.contains(".") && u.matches(Regex("^[A-Z0-9-]+$")) -> "us.$u" to "us"
            else -> null
        }
    }

    // ── Tencent smartbox ────────────────────────────────────────────────────
    private suspend fun smartbox(q: String): List<SearchItem> {
        val url = "https://smartbox.gtimg.cn/s3/?v=2&t=all&q=${
            URLEncoder.encode(q, "UTF-8")
        }&num=15"
        val body = getBytes(url, referer = "https://stockapp.finance.qq.com/")
        var text = String(body, Charsets.UTF_8)
        // Fall back to GB18030 when the body is not valid UTF-8
        if ("\uFFFD" in text) text = String(body, Charset.forName("GB18030"))
        // A body without v_hint throws, unlike the Yahoo path, which returns empty.
        val hint = Regex("v_hint=\"([^\"]*)\"").find(text)?.groupValues?.get(1)
            ?: error("smartbox no hint")
        val decoded = decodeUnicodeEscapes(hint)
        val out = ArrayList<SearchItem>()
        // "^" separates records and "~" separates fields. Field 0 holds the market, field 1 the
        // code and field 2 the name.
        for (rec in decoded.split("^")) {
            val f = rec.split("~")
            if (f.size < 3) continue
            val market = f[0].lowercase()
            val name = f[2]
            val rawCode = f[1].trim().uppercase()
            // For example, "hk" with "700" gives "hk.00700", and "AAPL.OQ" loses its dotted letter
            // suffix to give "us.AAPL". Other markets are skipped.
            val code = when (market) {
                "hk" -> "hk." + (rawCode.toIntOrNull() ?: continue).toString().padStart(5, '0')
                "sh", "sz", "bj" -> "$market.$rawCode"
                "us" -> "us." + rawCode.replace(Regex("\\.[A-Z]+$"), "")
                else -> continue
            }
            out += SearchItem(code, name, market)
        }
        return dedupe(out)
    }

    /**
     * Each literal backslash-u escape with four hex digits becomes one char. The early return
     * skips the regex when no escape appears.
     */
    private fun decodeUnicodeEscapes(s: String): String {
        if ("\\u" !in s) return s
        return Regex("\\\\u([0-9a-fA-F]{4})").replace(s) {
            it.groupValues[1].toInt(16).toChar().toString()
        }
    }

    // ── shared ──────────────────────────────────────────────────────────────
    private fun dedupe(items: List<SearchItem>): List<SearchItem> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeat, so the first item per symbol is kept and order
        // is preserved.
        return items.filter { seen.add(it.symbol) }
    }

    private val UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /**
     * Runs on the IO dispatcher and sends the browser User-Agent plus an optional Referer. Any
     * status outside 200..299 throws IllegalArgumentException.
     */
    private suspend fun getBytes(url: String, referer: String? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val resp = client.get(Hosts.map(url)) {
                header("User-Agent", UA)
                if (referer != null) header(HttpHeaders.Referrer, referer)
            }
            require(resp.status.value in 200..299) { "http ${resp.status.value}" }
            resp.readBytes()
        }

    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.content

    /**
     * Requests time out after 5 seconds; disabling expectSuccess leaves status checks to getBytes.
     */
    private val client = HttpClient(OkHttp) {
        install(HttpTimeout) { requestTimeoutMillis = 5_000 }
        expectSuccess = false
    }
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
}
