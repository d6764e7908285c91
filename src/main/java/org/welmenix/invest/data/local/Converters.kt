/*
 * Lets Room store a tag list in one text column by encoding it as JSON and decoding it back.
 */
package org.welmenix.invest.data.local

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import org.welmenix.invest.data.TickerTag
import org.welmenix.invest.data.appJson

class Converters {
    @TypeConverter
    fun tagsToJson(tags: List<TickerTag>): String =
        appJson.encodeToString(ListSerializer(TickerTag.serializer()), tags)

    /**
     * Text that does not parse yields an empty list instead of throwing.
     */
    @TypeConverter
    fun jsonToTags(json: String): List<TickerTag> =
        runCatching { appJson.decodeFromString(ListSerializer(TickerTag.serializer()), json) }
            .getOrDefault(emptyList())
}
