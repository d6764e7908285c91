/*
 * Persists the digest's watchlist groups, selected tickers, mode, market selection and hour window
 * in one private SharedPreferences file. It also holds a fixed industry label table and a
 * list-chunking helper. Groups are stored as one JSON string through appJson; the other settings
 * are plain string, string-set and int entries. Each accessor reads or writes prefs directly, so
 * init must run first.
 */
package org.welmenix.invest.data

import android.content.Context
import android.content.SharedPreferences

import kotlin.math.min

import kotlinx.serialization.builtins.ListSerializer

/**
 * Watchlist groups + selection (local) and the digest view settings,
 * kept in the "xdigest" shared preferences.
 */
object XDigestGroupStore {
    private const val GROUPS = "xdigest.groups"
    private const val SELECTED = "xdigest.selectedTickers"
    private const val MARKETS = "xdigest.markets"
    private const val MARKET_SEL = "xdigest.marketSel"
    private const val MODE = "xdigest.mode"
    private const val HOURS = "xdigest.hours"

    /**
     * Set only by init; other accessors used before it throw on this uninitialized property,
     * except loadGroups, whose runCatching returns an empty list.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Encodes and decodes the whole group list as a single JSON array under the GROUPS key.
     */
    private val listSer = ListSerializer(XDigestGroup.serializer())

    fun init(context: Context) { prefs = context.getSharedPreferences("xdigest", Context.MODE_PRIVATE) }

    /**
     * A missing key, malformed JSON or any other exception all yield an empty list rather than an
     * error.
     */
    fun loadGroups(): List<XDigestGroup> = runCatching {
        prefs.getString(GROUPS, null)?.let { appJson.decodeFromString(listSer, it) } ?: emptyList()
    }.getOrDefault(emptyList())

    /**
     * Overwrites the whole stored list; apply() writes asynchronously, so a failed write is not
     * reported here.
     */
    fun saveGroups(groups: List<XDigestGroup>) {
        prefs.edit().putString(GROUPS, appJson.encodeToString(listSer, groups)).apply()
    }

    /**
     * Falls back to an empty set when no selection has been saved.
     */
    fun loadSelected(): Set<String> = prefs.getStringSet(SELECTED, emptySet()) ?: emptySet()
    fun saveSelected(ids: Set<String>) { prefs.edit().putStringSet(SELECTED, ids).apply() }

    /** Defaults to 'markets'. */
    fun getMode(): String = prefs.getString(MODE, "markets") ?: "markets"
    fun setMode(v: String) { prefs.edit().putString(MODE, v).apply() }

    /** Markets-mode selection; falls back to `m:<first stored market>` or `m:us`. */
    fun getMarketSel(): String =
        prefs.getString(MARKET_SEL, null)
            ?: ("m:" + (prefs.getStringSet(MARKETS, null)?.firstOrNull() ?: "us"))
    /**
     * Once anything is stored here, getMarketSel returns it and the stored-markets fallback is no
     * longer used.
     */
    fun setMarketSel(v: String) { prefs.edit().putString(MARKET_SEL, v).apply() }

    /** Time window in hours: 24 | 48 | 72. Any other stored value reads as 24. */
    fun getHours(): Int = prefs.getInt(HOURS, 24).let { if (setOf(24, 48, 72).contains(it)) it else 24 }
    /**
     * Any int is stored unchanged; getHours narrows it, so saving 36 reads back as 24.
     */
    fun setHours(v: Int) { prefs.edit().putInt(HOURS, v).apply() }

    /** Industry labels: (id, zh, en). */
    val industries: List<Triple<String, String, String>> = listOf(
        Triple("semi", "半导体", "Semiconductors"),
        Triple("hardware", "硬件与消费电子", "Hardware & Electronics"),
        Triple("software", "软件与云", "Software & Cloud"),
        Triple("internet", "互联网平台", "Internet Platforms"),
        Triple("media", "传媒娱乐与游戏", "Media & Gaming"),
        Triple("telecom", "电信运营", "Telecom"),
        Triple("auto", "汽车与智能驾驶", "Autos & Mobility"),
        Triple("newenergy", "新能源", "New Energy"),
        Triple("utilities", "电力与公用事业", "Utilities"),
        Triple("energy", "能源（油气煤）", "Oil, Gas & Coal"),
        Triple("metals", "有色与贵金属", "Metals & Mining"),
        Triple("steelchem", "钢铁化工建材", "Steel & Chemicals"),
        Triple("machinery", "机械与工业设备", "Industrial Machinery"),
        Triple("defense", "国防军工", "Aerospace & Defense"),
        Triple("transport", "航空航运物流", "Transport & Logistics"),
        Triple("construction", "建筑与工程", "Construction"),
        Triple("realestate", "房地产", "Real Estate"),
        Triple("banks", "银行", "Banks"),
        Triple("nonbank", "非银金融", "Non-bank Financials"),
        Triple("pharma", "医药与生物科技", "Pharma & Biotech"),
        Triple("medtech", "医疗器械与服务", "MedTech"),
        Triple("food", "食品饮料", "Food & Beverage"),
        Triple("retail", "消费零售与电商", "Retail & E-commerce"),
        Triple("apparel", "服装与奢侈品", "Apparel & Luxury"),
        Triple("appliance", "家电家居", "Appliances & Home"),
        Triple("travel", "旅游酒店餐饮", "Travel & Dining"),
        Triple("agri", "农业", "Agriculture"),
        Triple("education", "教育与人力", "Education & Staffing"),
    )

    /** ≤cap → a single chunk; else the FEWEST chunks, each ≤cap, with
     *  balanced sizes. */
    fun <T> evenSplit(items: List<T>, cap: Int = 8): List<List<T>> {
        // A list at or under cap, including an empty one, is returned as one chunk.
        if (items.size <= cap) return listOf(items)
        // k is the fewest chunks that can each hold at most cap items: 17 items with cap 8 give k
        // = 3.
        val k = Math.ceil(items.size / cap.toDouble()).toInt()
        // Spreading over k chunks: 17 over 3 gives per = 6, so chunks are 6, 6 and 5.
        val per = Math.ceil(items.size / k.toDouble()).toInt()
        val out = mutableListOf<List<T>>()
        var i = 0
        // toList copies each subList, so chunks do not stay views into items.
        while (i < items.size) { out.add(items.subList(i, min(i + per, items.size)).toList()); i += per }
        return out
    }
}
