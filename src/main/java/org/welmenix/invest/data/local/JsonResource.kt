package org.welmenix.invest.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import org.welmenix.invest.data.appJson
import org.welmenix.invest.ui.Async

/**
 * Generic [networkBoundResource] over the opaque [JsonCacheEntity] table.
 *
 * Callers supply the scope key, freshness TTL, serializer and a `fetch` lambda;
 * rows are stored as JSON strings and decoded on read.
 */

/** Reads a materialized list scope reactively, revalidating past [ttl]. */
fun <T> jsonListResource(
    cache: JsonCacheDao,
    meta: CacheMetaDao,
    scopeKey: String,
    ttl: Long,
    serializer: KSerializer<T>,
    id: (T) -> String,
    online: () -> Boolean,
    fetch: suspend () -> List<T>,
    metaKey: String = scopeKey,
): Flow<Async<List<T>>> = networkBoundResource(
    cache.observeList(scopeKey)
        .map { rows -> rows.mapNotNull { runCatching { appJson.decodeFromString(serializer, it.json) }.getOrNull() } },
    { it.isEmpty() },
    { online() && CachePolicy.isStale(meta.fetchedAt(metaKey), ttl, System.currentTimeMillis()) },
    {
        // Fetch runs before any write, so if it throws, the cached rows stay as they were.
        val list = fetch()
        // i is each item's position in the fetched list.
        cache.replaceList(
            scopeKey,
            list.mapIndexed { i, item ->
                JsonCacheEntity(scopeKey, id(item), appJson.encodeToString(serializer, item), i)
            },
        )
        // Stamped only after the rows are written, so a failed fetch or write leaves the scope
        // stale and the next read fetches again. A custom metaKey lets several scopes share one
        // timestamp.
        meta.touch(metaKey, System.currentTimeMillis())
    },
)

/** Same as [jsonListResource] but for one row by [rowId]. */
fun <T> jsonOneResource(
    cache: JsonCacheDao,
    meta: CacheMetaDao,
    scopeKey: String,
    rowId: String,
    ttl: Long,
    serializer: KSerializer<T>,
    online: () -> Boolean,
    fetch: suspend () -> T,
    metaKey: String = "$scopeKey:$rowId",
): Flow<Async<T>> = networkBoundResource(
    cache.observeOne(scopeKey, rowId)
        .map { it?.let { json -> runCatching { appJson.decodeFromString(serializer, json) }.getOrNull() } },
    { it == null },
    { online() && CachePolicy.isStale(meta.fetchedAt(metaKey), ttl, System.currentTimeMillis()) },
    {
        val item = fetch()
        cache.upsertOne(scopeKey, rowId, appJson.encodeToString(serializer, item))
        // Touched last for the same reason: a failed fetch or upsert keeps this row stale.
        meta.touch(metaKey, System.currentTimeMillis())
    },
).map {
    // Narrow the nullable cached value to a non-null success payload.
    when (it) {
        is Async.Success -> Async.Success(it.data!!)
        is Async.Error -> it
        Async.Loading -> Async.Loading
    }
}
