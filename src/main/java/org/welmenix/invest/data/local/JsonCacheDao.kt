/*
 * Reads and writes the shared JSON cache by scope: replaceList swaps in whole lists, upsertOne
 * writes single entries, and both observe queries emit again when the table changes.
 */
package org.welmenix.invest.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface JsonCacheDao {
    @Query("SELECT * FROM json_cache WHERE scopeKey = :scopeKey ORDER BY position")
    fun observeList(scopeKey: String): Flow<List<JsonCacheEntity>>

    @Query("SELECT json FROM json_cache WHERE scopeKey = :scopeKey AND id = :id LIMIT 1")
    fun observeOne(scopeKey: String, id: String): Flow<String?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<JsonCacheEntity>)

    @Query("DELETE FROM json_cache WHERE scopeKey = :scopeKey")
    suspend fun clearScope(scopeKey: String)

    /** Replace all rows of one scope wholesale with [rows]. */
    @Transaction
    suspend fun replaceList(scopeKey: String, rows: List<JsonCacheEntity>) {
        // Clearing first drops ids absent from the new list, and the transaction keeps observers
        // from seeing the emptied scope.
        clearScope(scopeKey)
        upsert(rows)
    }

    /**
     * Any row with the same scope and id is overwritten.
     */
    suspend fun upsertOne(scopeKey: String, id: String, json: String) =
        upsert(listOf(JsonCacheEntity(scopeKey, id, json, 0)))
}
