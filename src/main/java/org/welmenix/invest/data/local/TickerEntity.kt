/*
 * Converts between the domain Ticker and the Room row stored in table "tickers". The row adds a
 * position, kept in column order_index, that Ticker has no field for. from() writes a Ticker plus
 * its position into a row, and toTicker() turns a row back into a Ticker without the position.
 */
package org.welmenix.invest.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.welmenix.invest.data.Ticker
import org.welmenix.invest.data.TickerTag

/** 持久化用的 ticker，额外带一个 position 字段，原 [Ticker] 模型未携带。 */
@Entity(tableName = "tickers")
data class TickerEntity(
    @PrimaryKey val id: String,
    val symbol: String,
    val name: String?,
    val nameEn: String?,
    val notes: String?,
    val createdAt: String?,
    val pinnedAt: String?,
    val heat: Int,
    val delta: Int,
    val tags: List<TickerTag>,
    @ColumnInfo(name = "order_index") val position: Int,
    // 行业分组
    val industryGroup: String? = null,
    val industryGroupZh: String? = null,
    val industryGroupEn: String? = null,
) {
    /**
     * Copies every field but position back into a Ticker, so a list mapped through here keeps its
     * order only from the order the rows were read in.
     */
    fun toTicker(): Ticker = Ticker(
        id = id, symbol = symbol, name = name, nameEn = nameEn, notes = notes,
        createdAt = createdAt, pinnedAt = pinnedAt, heat = heat, delta = delta,
        tags = tags,
        industryGroup = industryGroup,
        industryGroupZh = industryGroupZh,
        industryGroupEn = industryGroupEn,
    )

    companion object {
        // Position comes in as a separate argument because Ticker has none; a caller saving a list
        // by index would give the third item position 2.
        fun from(t: Ticker, position: Int) = TickerEntity(
            id = t.id,
            symbol = t.symbol,
            name = t.name,
            nameEn = t.nameEn,
            notes = t.notes,
            createdAt = t.createdAt,
            pinnedAt = t.pinnedAt,
            heat = t.heat,
            delta = t.delta,
            tags = t.tags,
            position = position,
            industryGroup = t.industryGroup,
            industryGroupZh = t.industryGroupZh,
            industryGroupEn = t.industryGroupEn,
        )
    }
}
