/*
 * Wraps backend HTTP calls for industries, an industry's Workbench and two conversation ids, and
 * keeps a local JSON cache for three of them. Each observe method passes jsonListResource or
 * jsonOneResource a scope key, TTL, serializer, an online check and a network fetch. The matching
 * refresh method runs that fetch at once, writes the serialized rows and stamps a fetch time
 * through CacheMetaDao.touch. Every network call runs ensureOk on the response before decoding its
 * body.
 */
package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer
import org.welmenix.invest.data.local.AyaDatabase
import org.welmenix.invest.data.local.CacheMetaDao
import org.welmenix.invest.data.local.JsonCacheDao
import org.welmenix.invest.data.local.JsonCacheEntity
import org.welmenix.invest.data.local.jsonListResource
import org.welmenix.invest.data.local.jsonOneResource
import org.welmenix.invest.ui.Async

/**
 * Industries, the Workbench, and the general / X conversation ids.
 */
class IndustryRepository(
    private val backend: Backend,
    private val db: AyaDatabase,
    private val connectivity: ConnectivityObserver,
) {
    /**
     * Both DAOs come from the same database: jsonCache holds serialized rows by scope and row id,
     * and meta holds the fetch times written by touch.
     */
    private val jsonCache: JsonCacheDao = db.jsonCacheDao()
    private val meta: CacheMetaDao = db.cacheMetaDao()

    /**
     * Cached industries list, refreshed from the network when online.
     */
    fun observeIndustries(): Flow<Async<List<Industry>>> =
        jsonListResource(
            cache = jsonCache,
            meta = meta,
            scopeKey = "industries",
            ttl = FRESH_INDUSTRIES_MS,
            serializer = Industry.serializer(),
            id = { it.id },
            online = { connectivity.isOnline() },
            { list() },
        )

    /** Fetches the list from the network and writes it into the cache. */
    suspend fun refreshIndustries() {
        val industries = list()
        // Replaces the whole "industries" scope, and the list index is the last field, so the
        // cached order follows the server's order (the third industry gets 2).
        jsonCache.replaceList(
            "industries",
            industries.mapIndexed { i, industry ->
                JsonCacheEntity("industries", industry.id, appJson.encodeToString(Industry.serializer(), industry), i)
            },
        )
        // Runs only after the write, so if list() or replaceList throws, no fresh timestamp is
        // recorded.
        meta.touch("industries", System.currentTimeMillis())
    }

    /**
     * Cached Workbench of one industry, refreshed from the network when online.
     */
    fun observeWorkbench(id: String): Flow<Async<IndustryWorkbench?>> =
        jsonOneResource(
            cache = jsonCache,
            meta = meta,
            scopeKey = "workbench",
            rowId = id,
            ttl = FRESH_WORKBENCH_MS,
            serializer = IndustryWorkbench.serializer(),
            online = { connectivity.isOnline() },
            { workbench(id) },
        )

    suspend fun refreshWorkbench(id: String) {
        val wb = workbench(id)
        jsonCache.upsertOne("workbench", id, appJson.encodeToString(IndustryWorkbench.serializer(), wb))
        // Rows share the "workbench" scope with the industry id as row id, but the timestamp key
        // holds the id too (id "42" gives "workbench:42"), so each industry has its own fetch
        // time.
        meta.touch("workbench:$id", System.currentTimeMillis())
    }

    /** General conversation id: fetched and written into the cache. */
    suspend fun refreshGeneral() {
        val id = generalConversation()
        // The id is stored as a JSON string under the fixed row "conv", so only one general
        // conversation id is cached.
        jsonCache.upsertOne("general", "conv", appJson.encodeToString(String.serializer(), id))
        meta.touch("general:conv", System.currentTimeMillis())
    }

    fun observeGeneralConversation(): Flow<Async<String?>> =
        jsonOneResource(
            cache = jsonCache,
            meta = meta,
            scopeKey = "general",
            rowId = "conv",
            ttl = FRESH_GENERAL_MS,
            serializer = String.serializer(),
            online = { connectivity.isOnline() },
            { generalConversation() },
        )

    suspend fun list(): List<Industry> =
        backend.client.get(backend.url("api/industries")).let { resp ->
            resp.ensureOk()
            resp.body<IndustriesResponse>().industries
        }

    suspend fun create(name: String): Industry =
        backend.client.post(backend.url("api/industries")) {
            contentType(ContentType.Application.Json)
            // The name is trimmed before sending, and the returned industry is not written into
            // the cache here.
            setBody(IndustryCreateBody(name.trim()))
        }.let { resp ->
            resp.ensureOk()
            resp.body<IndustryCreateResponse>().industry
        }

    suspend fun delete(id: String) {
        // ensureOk runs before the refresh, so a failed delete throws and the cached list stays as
        // it was.
        backend.client.delete(backend.url("api/industries?id=$id")).ensureOk()
        // A failed list refresh after a successful delete is ignored.
        runCatching { refreshIndustries() }
    }

    suspend fun workbench(id: String): IndustryWorkbench =
        backend.client.get(backend.url("api/industries/workbench?id=$id")).let { resp ->
            resp.ensureOk()
            // The body type is inferred from the declared return type, IndustryWorkbench.
            resp.body()
        }

    suspend fun generalConversation(): String =
        backend.client.get(backend.url("api/conversations/general")).let { resp ->
            resp.ensureOk()
            resp.body<GeneralConversationResponse>().conversationId
        }

    /**
     * Reads the same response shape as the general conversation, and this id is never cached.
     */
    suspend fun xConversationId(): String =
        backend.client.get(backend.url("api/conversations/x")).let { resp ->
            resp.ensureOk()
            resp.body<GeneralConversationResponse>().conversationId
        }

    /**
     * Durations are in milliseconds: 5 * 60_000L is 300,000 ms.
     */
    private companion object {
        /** Industries list freshness: 5 min. */
        const val FRESH_INDUSTRIES_MS = 5 * 60_000L

        /** Workbench freshness: 1 min. */
        const val FRESH_WORKBENCH_MS = 60_000L

        /** General conversation id freshness: 5 min. */
        const val FRESH_GENERAL_MS = 5 * 60_000L
    }
}
