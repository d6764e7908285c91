/*
 * One row per key, holding the time it was last fetched.
 */
package org.welmenix.invest.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_meta")
data class CacheMetaEntity(
    @PrimaryKey val key: String,
    val fetchedAt: Long,
)
