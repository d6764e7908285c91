/*
 * Serves the watchlist and per-ticker details from the local database, and refreshes them from the
 * HTTP backend through networkBoundResource when the device is online and the cache-meta timestamp
 * is stale. The refresh methods fetch from the server, write the database, then stamp the meta key
 * ("watchlist" or "ticker:<id>"), so later staleness checks see the new time. The other methods
 * call the backend directly and throw through ensureOk on a failed response, leaving the cache
 * untouched.
 */
package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.net.URLEncoder

import kotlinx.coroutines.flow.Flow

import org.welmenix.invest.data.local.AyaDatabase
import org.welmenix.invest.data.local.CachePolicy
import org.welmenix.invest.data.local.TickerDetailEntity
import org.welmenix.invest.data.local.TickerEntity
import org.welmenix.invest.data.local.networkBoundResource
import org.welmenix.invest.ui.Async

class WatchlistRepository(
    private val backend: Backend,
    private val db: AyaDatabase,
    private val connectivity: ConnectivityObserver,
) {
    private val tickerDao = db.tickerDao()
    private val meta = db.cacheMetaDao()

    /** Stream the watchlist from the local cache, refreshing when stale. */
    fun observeWatchlist(): Flow<Async<List<Ticker>>> = networkBoundResource(
        cache = tickerDao.observe().mapEntities(),
        isEmpty = { it.isEmpty() },
        shouldFetch = {
            connectivity.isOnline() &&
                CachePolicy.isStale(
                    meta.fetchedAt("watchlist"), CachePolicy.WATCHLIST, System.currentTimeMillis(),
                )
        },
        fetch = { refreshWatchlist() },
    )

    /** Replace the cached watchlist with fresh server data. */
    suspend fun refreshWatchlist() {
        // Each ticker's list position is passed as its index, so the third ticker gets 2.
        tickerDao.replace(
            list().mapIndexed { index, ticker -> TickerEntity.from(ticker, index) },
        )
        // Stamped only after the write finishes: if the fetch or the write throws, the old
        // timestamp is kept.
        meta.touch("watchlist", System.currentTimeMillis())
    }

    suspend fun list(): List<Ticker> {
        val response = backend.client.get(backend.url("api/tickers"))
        response.ensureOk()
        return response.body<TickersResponse>().tickers
    }

    suspend fun search(q: String): List<SearchItem> {
        // The query is form-encoded, so spaces become plus signs: "bank of" is sent as bank+of.
        val response = backend.client.get(backend.url("api/tickers/search?q=" + URLEncoder.encode(q, "UTF-8")))
        response.ensureOk()
        return response.body<SearchResponse>().items
    }

    suspend fun add(symbol: String, name: String? = null) {
        val response = backend.client.post(backend.url("api/tickers")) {
            contentType(ContentType.Application.Json)
            setBody(AddTickerBody(symbol, name))
        }
        // Only the status is checked, and this method leaves the cached watchlist unchanged.
        response.ensureOk()
    }

    /** Stream a ticker's detail from the local cache, refreshing when stale. */
    fun observeDetail(id: String): Flow<Async<TickerDetailResponse>> = AsyncWrapFlow(
        networkBoundResource(
            cache = DetailDecodeFlow(tickerDao.observeDetail(id)),
            isEmpty = { it == null },
            shouldFetch = {
                connectivity.isOnline() &&
                    CachePolicy.isStale(
                        meta.fetchedAt("ticker:$id"), CachePolicy.TICKER_DETAIL, System.currentTimeMillis(),
                    )
            },
            fetch = { refreshDetail(id) },
        ),
    )

    /** Refresh a ticker's detail payload from the server into the cache. */
    suspend fun refreshDetail(id: String) {
        // The fetched detail is re-encoded to JSON for storage, and DetailDecodeFlow decodes it
        // back when observeDetail reads it.
        tickerDao.upsertDetail(
            TickerDetailEntity(id, appJson.encodeToString(TickerDetailResponse.serializer(), detail(id))),
        )
        // Per-ticker meta key: id 42 is stamped under ticker:42, which is the key observeDetail
        // checks.
        meta.touch("ticker:$id", System.currentTimeMillis())
    }

    suspend fun detail(id: String): TickerDetailResponse {
        val response = backend.client.get(backend.url("api/tickers/$id"))
        response.ensureOk()
        return response.body<TickerDetailResponse>()
    }

    suspend fun pin(id: String, pinned: Boolean) {
        val response = backend.client.post(backend.url("api/tickers/$id/pin")) {
            contentType(ContentType.Application.Json)
            setBody(PinBody(pinned))
        }
        response.ensureOk()
    }

    suspend fun remove(id: String) {
        // Like add and pin, the delete only checks the status and does not touch the local cache.
        val response = backend.client.delete(backend.url("api/tickers/$id"))
        response.ensureOk()
    }

    /**
     * Defaults to 260 days of prices; the symbol is URL-encoded, while days is appended as its
     * decimal text.
     */
    suspend fun prices(symbol: String, days: Int = 260): PricesResponse {
        val response = backend.client.get(
            backend.url("api/prices?symbol=" + URLEncoder.encode(symbol, "UTF-8") + "&days=" + days),
        )
        response.ensureOk()
        return response.body<PricesResponse>()
    }
}
