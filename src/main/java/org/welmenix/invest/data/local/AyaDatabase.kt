package org.welmenix.invest.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Bumping version drops all five tables because of the destructive fallback below, so every cached
 * row and fetch timestamp is lost.
 */
@Database(
    entities = [
        TickerEntity::class,
        TickerDetailEntity::class,
        MessageEntity::class,
        JsonCacheEntity::class,
        CacheMetaEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AyaDatabase : RoomDatabase() {
    abstract fun tickerDao(): TickerDao
    abstract fun messageDao(): MessageDao
    abstract fun jsonCacheDao(): JsonCacheDao
    abstract fun cacheMetaDao(): CacheMetaDao

    companion object {
        /**
         * Taking applicationContext keeps the database from holding onto whatever Context the
         * caller passed in.
         */
        fun build(context: Context): AyaDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                AyaDatabase::class.java,
                "aya_cache.db",
            )
                // On a schema change the tables are dropped and recreated empty.
                .fallbackToDestructiveMigration()
                .build()
    }
}
