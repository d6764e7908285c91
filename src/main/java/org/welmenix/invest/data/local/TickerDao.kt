/*
 * Room DAO caching the ticker list and per-id detail JSON, exposed as Flows; replace swaps the
 * whole list in one transaction.
 */
package org.welmenix.invest.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** 标的列表与标的详情缓存。 */
@Dao
interface TickerDao {

    /** 按 order_index 升序。 */
    @Query("SELECT * FROM tickers ORDER BY order_index")
    fun observe(): Flow<List<TickerEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<TickerEntity>)

    @Query("DELETE FROM tickers")
    suspend fun clear()

    /** 全量刷新：清空再插。 */
    @Transaction
    suspend fun replace(rows: List<TickerEntity>) {
        // Clearing first drops rows missing from the new list; REPLACE alone would keep them.
        clear()
        upsert(rows)
    }

    /** 标的详情缓存：按 id 订阅 JSON 原文。 */
    @Query("SELECT json FROM ticker_detail WHERE id = :id")
    fun observeDetail(id: String): Flow<String?>

    /**
     * A repeated id overwrites the stored JSON.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDetail(detail: TickerDetailEntity)
}
