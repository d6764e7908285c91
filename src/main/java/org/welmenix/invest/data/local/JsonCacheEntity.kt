package org.welmenix.invest.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Remote payloads cached as raw JSON. Generic over a scope so several call sites
 * share one table; the caller (de)serializes the JSON.
 */
@Entity(
    tableName = "json_cache",
    primaryKeys = ["scopeKey", "id"],
    indices = [Index("scopeKey")],
)
/**
 * Keyed by (scopeKey, id), so one id may appear in several scopes. Position orders rows in
 * observeList.
 */
data class JsonCacheEntity(
    val scopeKey: String,
    val id: String,
    val json: String,
    val position: Int,
)
