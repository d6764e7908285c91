/*
 * Keeps chat transcripts per scope, ordered by position: replace swaps in a full transcript,
 * observe streams it, and snapshot reads it once.
 */
package org.welmenix.invest.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE scopeKey = :scopeKey ORDER BY position")
    fun observe(scopeKey: String): Flow<List<MessageEntity>>

    /**
     * A one-shot read of the rows that observe would emit.
     */
    @Query("SELECT * FROM messages WHERE scopeKey = :scopeKey ORDER BY position")
    suspend fun snapshot(scopeKey: String): List<MessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE scopeKey = :scopeKey")
    suspend fun clearScope(scopeKey: String)

    /** Replace an ordered transcript snapshot wholesale. */
    @Transaction
    suspend fun replace(scopeKey: String, rows: List<MessageEntity>) {
        // Deleting first removes messages missing from the new snapshot, which upsert alone would
        // leave behind.
        clearScope(scopeKey)
        upsert(rows)
    }
}
