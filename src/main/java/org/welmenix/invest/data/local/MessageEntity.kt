package org.welmenix.invest.data.local

import androidx.room.Entity
import androidx.room.Index

/** A chat transcript row, ordered by [position] within its [scopeKey]. */
@Entity(
    tableName = "messages",
    primaryKeys = ["scopeKey", "id"],
    indices = [Index("scopeKey")],
)
/**
 * An id is unique only within its scopeKey. createdAt is kept as the raw string and may be null.
 */
data class MessageEntity(
    val scopeKey: String,
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String?,
    val position: Int,
)
