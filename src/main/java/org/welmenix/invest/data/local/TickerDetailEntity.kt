package org.welmenix.invest.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 标的详情缓存 —— 以 JSON 原文存储。 */
@Entity(tableName = "ticker_detail")
data class TickerDetailEntity(
    @PrimaryKey val id: String,
    val json: String,
)
