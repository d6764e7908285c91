/*
 * Exercises data-layer rules directly through ServiceLocator rather than the UI: cache staleness,
 * fallbacks when offline or when the server is down, error texts, token refresh and session loss,
 * host mapping and update checks. Network failure comes from pointing the aya.hosts property at a
 * loopback port that was just closed, and withPort always restores the stub's base URL. seen
 * collects a flow's Async values for a time window, so a test can assert both what was emitted and
 * that nothing further came.
 */
package org.welmenix.invest

import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ApiException
import org.welmenix.invest.data.GoTrueApi
import org.welmenix.invest.data.Hosts
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.UpdateInfo
import org.welmenix.invest.data.UpdateManager
import org.welmenix.invest.data.local.CachePolicy
import org.welmenix.invest.ui.Async

/** Rules the jobs rest on in the data layer: caches, error texts, tokens, aya.hosts, updates. */
class DataRulesTest : AppTest() {
    @Test fun cacheStalenessAndFallbacks() {
        // These cases pin the boundary: a null stamp is stale, and with 0 and 60 000 a third
        // argument of 59 999 is fresh while 60 000 is already stale.
        assertTrue(CachePolicy.isStale(null, 60_000, 0))
        assertFalse(CachePolicy.isStale(0, 60_000, 59_999))
        assertTrue(CachePolicy.isStale(0, 60_000, 60_000))
        signIn()
        val wl = ServiceLocator.watchlist
        fun syms(a: Async<List<Ticker>>) = (a as? Async.Success)?.data?.map { it.symbol }
        // Each element is one Success list, so comparing with a one-element list of lists asserts
        // exactly one emission.
        val aapl = listOf(listOf("us.AAPL"))
        io { wl.add("us.AAPL") }
        // Never fetched: loads (watched to the end, so the time is stamped).
        assertEquals(aapl[0], syms(seen(wl.observeWatchlist(), 3_000).last()))
        io { wl.add("hk.00700") }
        assertEquals(aapl, seen(wl.observeWatchlist()).map(::syms)) // fresh: no fetch
        // Back-dates the watchlist stamp by exactly the watchlist limit, which the boundary above
        // makes stale.
        io { ServiceLocator.db.cacheMetaDao().touch("watchlist", System.currentTimeMillis() - CachePolicy.WATCHLIST) }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val info = cm.activeNetworkInfo
        // A null active network puts the device offline for the next check; the saved info is
        // restored right after it.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(aapl, seen(wl.observeWatchlist()).map(::syms)) // stale but offline: no fetch
        shadowOf(cm).setActiveNetworkInfo(info)
        // Stale, online, server unreachable: the cache stays, no error.
        unreachable { assertEquals(aapl, seen(wl.observeWatchlist()).map(::syms)) }
        // Back online, the stale cache is refetched and the second symbol added earlier appears;
        // collecting stops at the first two-symbol emission or after five seconds.
        assertEquals(listOf("us.AAPL", "hk.00700"), syms(seen(wl.observeWatchlist(), 5_000) { syms(it)?.size == 2 }.last()))
    }

    @Test fun reportCacheAndErrorsWithoutCache() {
        signIn()
        val docs = ServiceLocator.docs
        val conv = io { ServiceLocator.industry.generalConversation() }
        // The uploaded markdown becomes a document whose report text is the file's content, and
        // the first read below fills its cache.
        val doc = io { ServiceLocator.chat.uploadDocument(conv, "# n".toByteArray(), "n.md", "text/markdown") }
        assertEquals("# n", io { docs.reportMarkdown(doc.id) })
        unreachable {
            assertEquals("# n", io { docs.reportMarkdown(doc.id) })
            // An id never read has no cached copy, so with the server down the call throws.
            assertThrows(Exception::class.java) { io { docs.reportMarkdown("none") } }
            // No cached list: an error, the generic text.
            assertEquals(Async.Error("网络异常，请下拉重试"), seen(docs.observeDocs("none")).last())
        }
        // No cache, the server refuses: its `error`, verbatim.
        assertEquals(Async.Error("行业不存在"), seen(ServiceLocator.industry.observeWorkbench("none"), 5_000) { it is Async.Error }.last())
    }

    @Test fun tokenRefreshAndSessionDrop() {
        signIn()
        val store = ServiceLocator.tokenStore
        val wl = ServiceLocator.watchlist
        stub.expireAccessTokens()
        // The stub has expired the token, so this call succeeds only if the repository refreshes
        // and sends again.
        io { wl.add("us.AAPL") } // refreshed, then sent again
        io { GoTrueApi().refresh(store.refresh()!!) } // spent elsewhere: the app's refresh fails
        stub.expireAccessTokens()
        // With both tokens unusable the call fails with the session-expired text, the stored
        // access token is cleared and the user no longer counts as logged in.
        assertEquals("登录已过期，请重新登录", assertThrows(ApiException::class.java) { io { wl.list() } }.message)
        assertNull(store.access())
        assertFalse(ServiceLocator.auth.isLoggedIn())
    }

    @Test fun hostsMappingBearerHostAndStatusTexts() {
        val url = "https://invest.example/api/x"
        // With aya.hosts set, an https URL is rewritten to the stub base followed by its original
        // host and path.
        assertEquals(stub.baseUrl + "/invest.example/api/x", Hosts.map(url))
        System.clearProperty("aya.hosts")
        // Without the property, URLs pass through unchanged; finally restores the property for the
        // rest of the test.
        try { assertEquals(url, Hosts.map(url)) } finally { System.setProperty("aya.hosts", stub.baseUrl) }
        signIn()
        // Records Authorization per host; answers the status a path ends in.
        val auth = ConcurrentHashMap<String, String>()
        val rec = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        rec.createContext("/") { ex ->
            val p = ex.requestURI.path
            // Given that mapping, the first path segment is the original host; a request without
            // the header is recorded as none.
            auth[p.split('/')[1]] = ex.requestHeaders.getFirst("Authorization") ?: "none"
            // A path ending in a number answers with that status, for example /503 gives 503 with
            // body Unavailable; other paths give 200.
            val code = p.substringAfterLast('/').toIntOrNull() ?: 200
            val body = mapOf(200 to "{}", 401 to """{"error":"jwt expired"}""")[code] ?: "Unavailable"
            ex.responseHeaders.set("Content-Type", "application/json")
            // The length counts chars, which equals the byte count here because every body is
            // ASCII.
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        rec.start()
        // The trailing lambda does nothing; only the URL matters to these checks.
        fun download(u: String) = io { UpdateManager.downloadAndInstall(app, UpdateInfo(2, "", u)) {} }
        fun fails(u: String) = assertThrows(ApiException::class.java) { download(u) }.message
        try {
            withPort(rec.address.port) {
                io { ServiceLocator.watchlist.list() }
                // The outcome of this download is ignored; only the header it sent is checked.
                runCatching { download("https://push2.eastmoney.com/a.apk") }
                // The app's own host gets the bearer token, while the external download host gets
                // no Authorization header.
                assertEquals("Bearer " + ServiceLocator.tokenStore.access(), auth["invest.example"])
                assertEquals("none", auth["push2.eastmoney.com"])
                assertEquals("请求失败（503）", fails("https://app.example/503"))
                assertEquals("登录已过期，请重新登录", fails("https://app.example/401"))
            }
        } finally { rec.stop(0) }
    }

    @Test fun updateCheckOffersOnlyANewerVersion() {
        // The stub offers version 2; once the installed version code is set to 2 the same offer is
        // no longer newer, so check returns null.
        assertEquals(2, io { UpdateManager.check() }?.versionCode)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        assertNull(io { UpdateManager.check() })
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    private fun signIn() = io { ServiceLocator.auth.login(newUser(), PASSWORD) }

    /** What [flow] emits within [ms], or up to the first value matching [until]. */
    private fun <T> seen(flow: Flow<Async<T>>, ms: Long = 1_500, until: (Async<T>) -> Boolean = { false }) =
        mutableListOf<Async<T>>().also { l -> io { withTimeoutOrNull(ms) { flow.first { l += it; until(it) } } } }

    /** aya.hosts at [port] of the loopback host. */
    private fun withPort(port: Int, block: () -> Unit) {
        // Keeps the host part of the stub's base URL and swaps only the port.
        System.setProperty("aya.hosts", stub.baseUrl.substringBeforeLast(':') + ":$port")
        try { block() } finally { System.setProperty("aya.hosts", stub.baseUrl) }
    }

    /** A closed port: every request fails to connect. */
    private fun unreachable(block: () -> Unit) = withPort(ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }, block)
}
