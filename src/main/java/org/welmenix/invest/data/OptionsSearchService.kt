/*
 * Fetches the delayed CBOE option chain JSON for one symbol, decodes it into raw records and
 * parses each OCC contract code into put or call, strike and expiry. search is the single entry
 * point. It turns HTTP and decode failures into OptionSearchException and takes spot from
 * current_price, falling back to close. It then bounds strikes around spot, prices each contract
 * through priced, fills a missing IV by bisecting a Black–Scholes price, and ranks the rows. Sells
 * are ranked by annualized yield and buys by payoff multiple. The shared HttpClient is the only
 * state kept across calls.
 */
package org.welmenix.invest.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable

/**
 * Searches the delayed CBOE option chain for a symbol and ranks the contracts that pass the
 * input's filters. Prices sells at bid and buys at ask (last/mid only when a side is missing),
 * and uses the feed's IV when present (else derives it from the price).
 */
object OptionsSearchService {

  /**
   * One client serves every search. expectSuccess = false makes non-2xx responses return normally,
   * so search can map 404 and other statuses itself.
   */
  private val client = HttpClient(OkHttp) {
    install(HttpTimeout) { requestTimeoutMillis = 10_000 }
    expectSuccess = false
  }

  /**
   * Sent as the User-Agent header on every chain request.
   */
  private val userAgent =
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
      "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"

  // ─── chain fetch + model decode ───

  @Serializable
  private data class Raw(val timestamp: String? = null, val data: RawData? = null)

  /**
   * search throws NoOptions when options is null or empty, or when both price fields are null or
   * not positive.
   */
  @Serializable
  private data class RawData(
    val current_price: Double? = null,
    val close: Double? = null,
    val options: List<RawOpt>? = null,
  )

  /**
   * Field names match the JSON keys. Every field except option defaults to null, so an absent key
   * decodes as null.
   */
  @Serializable
  private data class RawOpt(
    val option: String,                  // OCC root+expiry+type+strike
    val bid: Double? = null,
    val ask: Double? = null,
    val last_trade_price: Double? = null,
    val open_interest: Double? = null,
    val iv: Double? = null,              // feed IV when present
    @Suppress("unused") val delta: Double? = null,
  )

  /**
   * An alphanumeric root, a six-digit YYMMDD expiry, C or P, and an eight-digit strike, as in
   * SPY250117P00450000.
   */
  private val occRegex = Regex("^[A-Z0-9]+\\d{6}[CP]\\d{8}$")

  private data class Parsed(val isPut: Boolean, val strike: Double, val expiry: LocalDate)

  private fun parseOcc(occ: String): Parsed? {
    if (!occRegex.matches(occ)) return null
    val len = occ.length
    if (len < 15) return null
    val strikePart = occ.substring(len - 8)
    val cp = occ[len - 9]
    val datePart = occ.substring(len - 15, len - 9)
    /**
     * The strike is stored in thousandths, so "00450000" becomes 450000 / 1000 = 450.0.
     */
    val strike = strikePart.toDoubleOrNull()?.div(1000.0) ?: return null
    val year = datePart.substring(0, 2).toIntOrNull() ?: return null
    val month = datePart.substring(2, 4).toIntOrNull() ?: return null
    val day = datePart.substring(4, 6).toIntOrNull() ?: return null
    /**
     * The two-digit year is read as 20YY. An impossible date such as month 13 makes LocalDate.of
     * throw, which yields null, so the contract is skipped.
     */
    val expiry = runCatching { LocalDate.of(2000 + year, month, day) }.getOrNull() ?: return null
    return Parsed(cp == 'P', strike, expiry)
  }

  // ─── Black–Scholes helpers ───

  private fun normCdf(x: Double): Double {
    // Polynomial approximation of the standard normal CDF. p is the tail for |x|, so negative x
    // returns p directly and x ≥ 0 returns 1 − p.
    val t = 1.0 / (1.0 + 0.2316419 * abs(x))
    val d = 0.3989422804014327 * exp(-0.5 * x * x)
    val p = d * t * (0.319381530 +
      t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))))
    return if (x >= 0) 1.0 - p else p
  }

  /**
   * Chance that price ends at or below k under a zero-drift lognormal model. Days are floored at 1
   * and IV at 0.05. When k equals spot, d2 = 0.5·s·√t > 0, so the result is slightly above 50%.
   */
  private fun probBelow(spot: Double, k: Double, iv: Double, dte: Int): Double {
    val t = max(dte, 1) / 365.0
    val s = max(iv, 0.05)
    val d2 = (ln(k / spot) + 0.5 * s * s * t) / (s * sqrt(t))
    return normCdf(d2)
  }

  /**
   * Assumes zero interest and no dividends. When there is no time left or no volatility, the
   * result is intrinsic value.
   */
  private fun bsPrice(isPut: Boolean, spot: Double, strike: Double, tYears: Double, sig: Double): Double {
    if (tYears <= 0 || sig <= 0) return max(if (isPut) strike - spot else spot - strike, 0.0)
    val sq = sqrt(tYears)
    val d1 = (ln(spot / strike) + 0.5 * sig * sig * tYears) / (sig * sq)
    val d2 = d1 - sig * sq
    return if (isPut) {
      strike * normCdf(-d2) - spot * normCdf(-d1)
    } else spot * normCdf(d1) - strike * normCdf(d2)
  }

  /** IV whose B-S price matches [price] (used only when the feed carries no IV). */
  private fun impliedVol(isPut: Boolean, spot: Double, strike: Double, dte: Int, price: Double): Double {
    val t = max(dte, 1) / 365.0
    val intrinsic = max(if (isPut) strike - spot else spot - strike, 0.0)
    // A price at or below intrinsic has no volatility solution, so the 0.05 floor is returned.
    if (price <= intrinsic) return 0.05
    // Bisection over [0.01, 5.0]. The B-S price rises with volatility, so a model price above the
    // quote moves hi down. After 40 halvings the interval is 4.99/2^40 wide. A quote above the
    // model price at 5.0 converges to 5.0.
    var lo = 0.01; var hi = 5.0
    repeat(40) {
      val mid = 0.5 * (lo + hi)
      val p = bsPrice(isPut, spot, strike, t, mid)
      if (p > price) hi = mid else lo = mid
    }
    return 0.5 * (lo + hi)
  }

  /**
   * For example, 12.346 becomes 1234.6, rounds to 1235, and returns 12.35.
   */
  private fun roundToHundredths(n: Double): Double = (n * 100).roundToLong() / 100.0
  private fun roundToTenths(n: Double): Double = (n * 10).roundToLong() / 10.0

  /**
   * Uses two decimals below 10 and one from 10 up, so 9.5 prints "9.50" and 12.34 prints "12.3".
   * Locale.US forces a dot separator.
   */
  private fun fmtPx(v: Double): String =
    if (v >= 10.0) "%.1f".format(Locale.US, v) else "%.2f".format(Locale.US, v)

  private fun priceStr(bid: Double, ask: Double, last: Double): String = when {
    bid > 0 && ask > 0 -> "${fmtPx(bid)}/${fmtPx(ask)}"
    last > 0 -> "~${fmtPx(last)}"
    else -> "-"
  }

  private fun label(isPut: Boolean, strike: Double, expiry: LocalDate): String {
    val e = expiry.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
    // Whole strikes drop ".0", so 450.0 gives "20250117 P450" and 452.5 gives "20250117 P452.5".
    val k = if (strike == strike.toLong().toDouble()) strike.toLong().toString() else strike.toString()
    return "$e ${if (isPut) "P" else "C"}$k"
  }

  private fun chainUrl(symbol: String): String =
    "https://cdn.cboe.com/api/global/delayed_quotes/options/${symbol.trim().uppercase()}.json"

  /**
   * Tries the full timestamp pattern first, then the first ten characters as an ISO date, and
   * finally today's date.
   */
  private fun parseAsOf(s: String): LocalDate = runCatching {
    LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate()
  }.getOrElse { runCatching { LocalDate.parse(s.take(10)) }.getOrDefault(LocalDate.now()) }

  @Suppress("LongMethod", "CyclomaticComplexMethod")
  suspend fun search(symbol: String, input: OptionSearchInput): OptionSearchResult {
    // OptionSearchException and CancellationException are rethrown unchanged, so cancellation
    // still propagates. Any other exception becomes FetchFailed.
    val raw = try {
      val resp = client.prepareGet(chainUrl(symbol)) {
        header(HttpHeaders.UserAgent, userAgent)
        header(HttpHeaders.Accept, ContentType.Application.Json.toString())
      }.execute()

      when (resp.status.value) {
        200 -> Unit
        // A 404 means the feed has no chain for the symbol.
        404 -> throw OptionSearchException.NoOptions
        else -> throw OptionSearchException.FetchFailed()
      }

      val text = resp.bodyAsText()
      try {
        appJson.decodeFromString(Raw.serializer(), text)
      } catch (e: Throwable) {
        throw OptionSearchException.FetchFailed(e)
      }
    } catch (e: OptionSearchException) {
      throw e
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      throw OptionSearchException.FetchFailed(e)
    }
    val data = raw.data
    val rawOpts = data?.options
    val spot = data?.current_price ?: data?.close
    if (rawOpts.isNullOrEmpty() || spot == null || spot <= 0.0) throw OptionSearchException.NoOptions

    val dir = input.direction
    val isPut = dir.isPut
    // Buys need a target within half to one-and-a-half spot.
    if (!dir.isSell) {
      val target = input.targetPrice
      // A null or non-positive target also fails. With spot 200, targets from 100 to 300 pass.
      if (target == null || target <= 0.0 || target < spot * 0.5 || target > spot * 1.5) {
        throw OptionSearchException.OutOfBand(spot * 0.5, spot * 1.5)
      }
    }
    // Strike band: half to one-and-a-half spot; sold puts are capped at spot and sold calls
    // are floored at spot.
    val low = spot * 0.5
    val up = spot * 1.5
    // With spot 200, sold puts keep strikes 100..200, sold calls keep 200..300, and buys keep
    // 100..300.
    val lo = if (dir == OptionDirection.SELL_CALL) spot else low
    val hi = if (dir == OptionDirection.SELL_PUT) spot else up

    // When the feed gives no timestamp, the local time is used. The same string is returned in the
    // result.
    val timestamp = raw.timestamp ?: LocalDateTime.now().toString()
    val chainAsOf = parseAsOf(timestamp)

    val rows = ArrayList<OptionRow>()
    for (o in rawOpts) {
      val p = parseOcc(o.option) ?: continue
      if (p.isPut != isPut) continue
      if (p.strike < lo || p.strike > hi) continue

      // Days are counted from the chain date rather than today, so contracts expiring on or before
      // that date are dropped.
      val dte = ChronoUnit.DAYS.between(chainAsOf, p.expiry).toInt()
      if (dte < 1 || dte > input.maxDte) continue
      // The 7-day floor applies only to annualizing: a 2-day contract is scaled by 365/7, not
      // 365/2. Probabilities still use the real dte.
      val effDte = max(dte, 7)

      val bid = o.bid ?: 0.0
      val ask = o.ask ?: 0.0
      val last = o.last_trade_price ?: 0.0
      val oi = (o.open_interest ?: 0.0).toInt()
      // Feed IV wins when present; otherwise derived from the quote (bounded bisection).
      var iv = o.iv ?: 0.0

      if (input.minOi != null && oi < input.minOi) continue
      // The spread filter runs only when both sides are quoted. Bid 1.0 and ask 1.2 give mid 1.1
      // and a spread of 18.2%.
      if (input.maxSpreadPct != null && bid > 0 && ask > 0) {
        val mid = 0.5 * (bid + ask)
        if ((ask - bid) / mid * 100.0 > input.maxSpreadPct) continue
      }

      if (dir.isSell) {
        val prem = priced(bid, ask, last, sell = true)
        if (prem <= 0.0) continue
        // A missing IV is solved from the executable premium, using the real dte.
        if (iv <= 0.0) iv = impliedVol(p.isPut, spot, p.strike, dte, prem)
        val yearFactor = 365.0 / effDte
        if (dir == OptionDirection.SELL_PUT) {
          val breakeven = roundToHundredths(p.strike - prem)            // breakeven (below spot)
          // For sold puts, acceptPrice is the highest breakeven allowed.
          if (input.acceptPrice != null && breakeven > input.acceptPrice) continue
          // Yield is measured on the strike. Premium 2 at strike 100 with 30 days gives 2/100 ×
          // 365/30 × 100 = 24.33%.
          val annual = (prem / p.strike) * yearFactor * 100.0
          if (input.minAnnual != null && annual < input.minAnnual) continue
          // The chance of finishing below the strike.
          val prob = probBelow(spot, p.strike, iv, dte) * 100.0
          rows += OptionRow(
            label(p.isPut, p.strike, p.expiry),
            o.option, true, p.strike, dte, oi,
            breakeven, priceStr(bid, ask, last),
            roundToTenths(annual), roundToTenths(prob),
          )
        } else { // SELL_CALL
          val breakeven = roundToHundredths(p.strike + prem)             // breakeven (above spot)
          // For sold calls, acceptPrice is the lowest breakeven allowed.
          if (input.acceptPrice != null && breakeven < input.acceptPrice) continue
          // Unlike puts, call yield is measured on spot.
          val annual = (prem / spot) * yearFactor * 100.0
          if (input.minAnnual != null && annual < input.minAnnual) continue
          val prob = (1.0 - probBelow(spot, p.strike, iv, dte)) * 100.0
          rows += OptionRow(
            label(p.isPut, p.strike, p.expiry),
            o.option, false, p.strike, dte, oi,
            breakeven, priceStr(bid, ask, last),
            roundToTenths(annual), roundToTenths(prob),
          )
        }
      } else {
        val prem = priced(bid, ask, last, sell = false)
        val target = input.targetPrice
        if (prem <= 0.0 || target == null) continue
        // Premium is per share; ×100 gives dollars per contract, which is compared with
        // maxPremium.
        val costDollars = prem * 100.0
        if (input.maxPremium != null && costDollars > input.maxPremium) continue
        if (iv <= 0.0) iv = impliedVol(p.isPut, spot, p.strike, dte, prem)
        if (dir == OptionDirection.BUY_PUT) {
          val breakeven = roundToHundredths(p.strike - prem)            // underlying price to breakeven
          // Payoff at the target per unit of premium. Strike 100, target 80 and premium 4 give
          // 20/4 = 5.0; a target above the strike gives 0.
          val pay = max(p.strike - target, 0.0) / prem
          if (input.minReturnX != null && pay < input.minReturnX) continue
          // The probability is taken at the breakeven, not the strike, so it counts only outcomes
          // that recover the premium.
          val prob = probBelow(spot, breakeven, iv, dte) * 100.0        // P(price ≤ breakeven)
          rows += OptionRow(
            label(p.isPut, p.strike, p.expiry),
            o.option, true, p.strike, dte, oi,
            breakeven, priceStr(bid, ask, last),
            null, null,
            roundToHundredths(pay), roundToTenths(prob),
            costDollars.roundToInt(),
          )
        } else { // BUY_CALL
          val breakeven = roundToHundredths(p.strike + prem)
          // Strike 100, target 130 and premium 5 give 30/5 = 6.0.
          val pay = max(target - p.strike, 0.0) / prem
          if (input.minReturnX != null && pay < input.minReturnX) continue
          val prob = (1.0 - probBelow(spot, breakeven, iv, dte)) * 100.0
          rows += OptionRow(
            label(p.isPut, p.strike, p.expiry),
            o.option, false, p.strike, dte, oi,
            breakeven, priceStr(bid, ask, last),
            null, null,
            roundToHundredths(pay), roundToTenths(prob),
            costDollars.roundToInt(),
          )
        }
      }
    }

    // Rows missing the sort field rank as 0.
    val ranked = if (dir.isSell) rows.sortedByDescending { it.annualized ?: 0.0 }
    else rows.sortedByDescending { it.returnX ?: 0.0 }

    // Returns at most MAX_ROWS rows. The symbol is uppercased here but not trimmed.
    return OptionSearchResult(
      symbol.uppercase(),
      spot,
      timestamp,
      dir,
      ranked.take(MAX_ROWS),
    )
  }

  /** The price an actual trade would see: sells sell at the bid, buys buy at the ask; fall
   *  back to last, then mid, only when that side is missing. */
  private fun priced(bid: Double, ask: Double, last: Double, sell: Boolean): Double {
    // A sell with bid 0 and last 1.1 returns 1.1. With last also 0, bid 0 and ask 2 give a mid of
    // 1.0, which is half of the one quoted side.
    val side = if (sell) bid else ask
    if (side > 0.0) return side
    if (last > 0.0) return last
    val mid = 0.5 * (bid + ask)
    return if (mid > 0.0) mid else 0.0
  }

  /** Cap on rows returned from one search. */
  private const val MAX_ROWS = 100
}
