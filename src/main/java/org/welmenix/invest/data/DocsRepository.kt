package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.welmenix.invest.data.local.AyaDatabase
import org.welmenix.invest.data.local.CacheMetaDao
import org.welmenix.invest.data.local.CachePolicy
import org.welmenix.invest.data.local.JsonCacheDao
import org.welmenix.invest.data.local.JsonCacheEntity
import org.welmenix.invest.data.local.jsonListResource
import org.welmenix.invest.data.local.jsonOneResource
import org.welmenix.invest.ui.Async

/**
 * All document / report endpoints + balance.
 *
 * The report markdown accessor is offline-resilient: it fetches the server
 * copy and falls back to [ReportCache] on failure, then re-throws when
 * neither is available.
 */
class DocsRepository(
    private val backend: Backend,
    private val cache: ReportCache,
    private val db: AyaDatabase,
    private val connectivity: ConnectivityObserver,
) {
    /**
     * The DAOs are taken once from db and shared by every resource in this repository.
     */
    private val jsonCache = db.jsonCacheDao()
    private val meta = db.cacheMetaDao()

    /** Cached document list of one conversation. */
    fun observeDocs(conversationId: String): Flow<Async<List<Document>>> = jsonListResource(
        cache = jsonCache,
        meta = meta,
        scopeKey = "docs:$conversationId",
        ttl = CachePolicy.DOCS,
        serializer = Document.serializer(),
        id = { it.id },
        online = { connectivity.isOnline() },
        fetch = { list(conversationId) },
    )

    /** Every document the user owns. */
    fun observeAllDocs(): Flow<Async<List<Document>>> = jsonListResource(
        cache = jsonCache,
        meta = meta,
        scopeKey = "docs:all",
        ttl = CachePolicy.DOCS,
        serializer = Document.serializer(),
        id = { it.id },
        online = { connectivity.isOnline() },
        fetch = { listAll() },
    )

    /**
     * Pipeline-stage version records for one report, cached. The full report
     * body stays in [ReportCache].
     */
    fun observeVersions(documentId: String): Flow<Async<VersionsResponse>> = jsonOneResource(
        cache = jsonCache,
        meta = meta,
        scopeKey = "versions",
        rowId = documentId,
        ttl = CachePolicy.REPORT_VERSIONS,
        serializer = VersionsResponse.serializer(),
        online = { connectivity.isOnline() },
        fetch = { versions(documentId) },
    )

    /** Write-through refresh of the conversation's document list. Throws offline. */
    suspend fun refreshDocs(conversationId: String) {
        // The fetch runs before any cache write, so if it throws (offline or not OK), the cached
        // list and its timestamp stay as they were.
        val docs = list(conversationId)
        jsonCache.replaceList(
            scopeKey = "docs:$conversationId",
            rows = docs.mapIndexed { i, d ->
                JsonCacheEntity("docs:$conversationId", d.id,
                    appJson.encodeToString(Document.serializer(), d), i)
            },
        )
        // The timestamp is touched only after replaceList has stored the new list. The key is the
        // same resource string that observeDocs watches.
        meta.touch("docs:$conversationId", System.currentTimeMillis())
    }

    /** Write-through refresh of the user's full document list. Throws offline. */
    suspend fun refreshAllDocs() {
        // As in refreshDocs, a failed fetch leaves the "docs:all" rows and timestamp untouched.
        val docs = listAll()
        jsonCache.replaceList(
            scopeKey = "docs:all",
            rows = docs.mapIndexed { i, d ->
                JsonCacheEntity("docs:all", d.id,
                    appJson.encodeToString(Document.serializer(), d), i)
            },
        )
        meta.touch("docs:all", System.currentTimeMillis())
    }

    /** Write-through refresh of one report's version chrome. Throws offline. */
    suspend fun refreshVersions(documentId: String) {
        val v = versions(documentId)
        jsonCache.upsertOne("versions", documentId,
            appJson.encodeToString(VersionsResponse.serializer(), v))
        // The meta key joins resource and item id with a colon, the same form as "balance:me" that
        // balanceFetchedAt reads. Keep both halves matched to the upsertOne arguments above.
        meta.touch("versions:$documentId", System.currentTimeMillis())
    }

    /** GET /api/documents?conversationId=… → [DocumentsResponse.documents]. */
    suspend fun list(conversationId: String): List<Document> {
        val response = backend.client.get {
            url(backend.url("api/documents?conversationId=$conversationId"))
        }
        response.ensureOk()
        return response.body<DocumentsResponse>().documents
    }

    /** GET /api/documents (no conversationId) → every document the user owns. */
    suspend fun listAll(): List<Document> {
        val response = backend.client.get { url(backend.url("api/documents")) }
        response.ensureOk()
        return response.body<DocumentsResponse>().documents
    }

    // ------------------------------------------------------------------
    // Billing (/api/billing/*).
    // ------------------------------------------------------------------

    /** Cached balance. */
    fun observeBalance(): Flow<Async<BalanceResponse>> = jsonOneResource(
        cache = jsonCache,
        meta = meta,
        scopeKey = "balance",
        rowId = "me",
        ttl = 300_000L,
        serializer = BalanceResponse.serializer(),
        online = { connectivity.isOnline() },
        fetch = { balance() },
    )

    /** Write-through refresh of the balance. Throws offline. */
    suspend fun refreshBalance() {
        // The balance is stored under item "me", the only item this resource uses.
        val b = balance()
        jsonCache.upsertOne("balance", "me",
            appJson.encodeToString(BalanceResponse.serializer(), b))
        meta.touch("balance:me", System.currentTimeMillis())
    }

    /** When the cached balance was last refreshed, or null. */
    suspend fun balanceFetchedAt(): Long? = meta.fetchedAt("balance:me")

    /**
     * Wipe ALL locally cached data — every Room table plus the report-markdown
     * cache.
     */
    suspend fun clearLocalCache(): Unit = withContext(Dispatchers.IO) {
        // The tables are cleared first. If cache.clearAll then throws, the Room data is already
        // gone.
        db.clearAllTables()
        cache.clearAll()
    }

    /**
     * Fetches the current balance, uncached. A non-OK response throws via ensureOk.
     */
    suspend fun balance(): BalanceResponse {
        val response = backend.client.get { url(backend.url("api/billing/balance")) }
        response.ensureOk()
        return response.body()
    }

    /** Create a checkout for [variantId]; returns the checkout URL. */
    suspend fun createCheckout(variantId: String): String {
        val response = backend.client.post {
            url(backend.url("api/billing/ls/checkout"))
            contentType(ContentType.Application.Json)
            setBody(CheckoutBody(variantId))
        }
        response.ensureOk()
        val body: CheckoutResponse = response.body()
        // A null url is a failure even on an OK status. The server's error text is preferred over
        // the fixed fallback message.
        return body.url ?: throw IllegalStateException(body.error ?: "创建支付链接失败")
    }

    /** Acknowledge the discount. Best-effort, never throws. */
    suspend fun ackDiscount() {
        // Every failure is swallowed, and the response status is never checked, so callers cannot
        // tell whether the ack reached the server.
        runCatching {
            backend.client.post { url(backend.url("api/billing/discount/ack")) }
        }
    }

    /**
     * Fetch a report's markdown, falling back to the local cache when the server
     * is unreachable:
     *  - success → cache it, return it.
     *  - failure + cached hit → return the cached markdown.
     *  - failure + no cache → re-throw the original error.
     */
    suspend fun reportMarkdown(documentId: String, taskId: String? = null): String {
        // Any exception but a cancellation lands in the last catch, including one from ensureOk or
        // from cache.write after a successful download. In that case the cached copy, if any, is
        // returned instead.
        try {
            val path = buildString {
                append("api/documents/$documentId/file")
                // The cache is keyed by the documentId and taskId pair. A null taskId has its own
                // entry, separate from every task-specific copy.
                if (taskId != null) append("?taskId=$taskId")
            }
            val response = backend.client.get { url(backend.url(path)) }
            response.ensureOk()
            val markdown = response.bodyAsText()
            // The cache is written only after a successful, OK response, so it never stores an
            // error body.
            cache.write(documentId, taskId, markdown)
            return markdown
        } catch (e: CancellationException) {
            // A caller that stopped waiting gets no copy: its late answer would land on another version.
            throw e
        } catch (e: Exception) {
            // Offline (or any failure): a cached copy wins over the error.
            return cache.read(documentId, taskId) ?: throw e
        }
    }

    // ------------------------------------------------------------------
    // Usage / digest-feed preference (/api/usage, /api/me/preferences).
    // ------------------------------------------------------------------

    /** The user's usage figures. */
    suspend fun usage(): UsageResponse {
        val response = backend.client.get { url(backend.url("api/usage")) }
        response.ensureOk()
        return response.body()
    }

    /**
     * Whether the digest-published feed is on — only an explicit false turns
     * it off.
     */
    suspend fun digestFeedPref(): Boolean {
        val response = backend.client.get { url(backend.url("api/me/preferences")) }
        response.ensureOk()
        // A missing (null) digestFeed counts as on. Only an explicit false returns false.
        return response.body<PrefsResponse>().preferences.digestFeed != false
    }

    /** Persist the digest-feed opt-in (PATCH /api/me/preferences). */
    suspend fun setDigestFeed(on: Boolean) {
        val response = backend.client.patch {
            url(backend.url("api/me/preferences"))
            contentType(ContentType.Application.Json)
            setBody(DigestFeedBody(on))
        }
        response.ensureOk()
    }

    // ------------------------------------------------------------------
    // Document management (/api/documents/*, /api/reports/*).
    // ------------------------------------------------------------------

    /** One document's metadata. */
    suspend fun document(id: String): Document {
        val response = backend.client.get { url(backend.url("api/documents/$id")) }
        response.ensureOk()
        return response.body<DocumentResponse>().document
    }

    /** Download the document's file bytes. */
    suspend fun fileBytes(documentId: String): ByteArray {
        // This is the same endpoint as reportMarkdown without taskId, but the body is read as raw
        // bytes and bypasses ReportCache.
        val response = backend.client.get { url(backend.url("api/documents/$documentId/file")) }
        response.ensureOk()
        return response.body()
    }

    /** Delete a document. */
    suspend fun delete(documentId: String) {
        val response = backend.client.delete { url(backend.url("api/documents/$documentId")) }
        response.ensureOk()
    }

    /** Set a document's chatEnabled flag (PATCH). */
    suspend fun setChatEnabled(documentId: String, enabled: Boolean) {
        val response = backend.client.patch {
            url(backend.url("api/documents/$documentId"))
            contentType(ContentType.Application.Json)
            setBody(ChatEnabledBody(enabled))
        }
        response.ensureOk()
    }

    /** One report's pipeline-stage versions. */
    suspend fun versions(documentId: String): VersionsResponse {
        val response = backend.client.get {
            url(backend.url("api/reports/versions?documentId=$documentId"))
        }
        response.ensureOk()
        return response.body()
    }

    /** Generation progress of one report. */
    suspend fun progress(documentId: String): ReportProgress {
        val response = backend.client.get {
            url(backend.url("api/reports/progress?documentId=$documentId"))
        }
        response.ensureOk()
        return response.body()
    }

    /** The sources cited in a generated report. */
    suspend fun citations(documentId: String, taskId: String? = null): ReportCitations? {
        // The suffix starts with "&" because documentId already opens the query with "?". A null
        // taskId adds nothing.
        val qs = if (taskId == null) "" else "&taskId=$taskId"
        val response = backend.client.get {
            url(backend.url("api/reports/citations?documentId=$documentId$qs"))
        }
        response.ensureOk()
        return response.body<CitationsResponse>().citations
    }

    /** Revise a report per instruction. */
    suspend fun revise(documentId: String, instruction: String): ReviseResponse {
        val response = backend.client.post {
            url(backend.url("api/reports/revise"))
            contentType(ContentType.Application.Json)
            setBody(ReviseBody(documentId, instruction))
        }
        response.ensureOk()
        return response.body()
    }

    /** Request a share link for the document. */
    suspend fun share(documentId: String): ShareResponse {
        val response = backend.client.post {
            url(backend.url("api/reports/share"))
            contentType(ContentType.Application.Json)
            setBody(DocIdBody(documentId))
        }
        response.ensureOk()
        return response.body()
    }
}
