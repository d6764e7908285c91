/*
 * Stores one fetch timestamp per key: touch overwrites it, and fetchedAt reads it back, giving
 * null when the key was never marked.
 */
package org.welmenix.invest.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Last-fetch timestamps per key, backing the TTL policy. */
@Dao
interface CacheMetaDao {
    @Query("SELECT fetchedAt FROM cache_meta WHERE `key` = :key")
    suspend fun fetchedAt(key: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun mark(meta: CacheMetaEntity)

    /**
     * The REPLACE conflict rule makes repeated touches overwrite the previous time.
     */
    suspend fun touch(key: String, now: Long) = mark(CacheMetaEntity(key = key, fetchedAt = now))
}
