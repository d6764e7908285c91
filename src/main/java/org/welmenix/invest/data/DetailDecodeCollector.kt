package org.welmenix.invest.data

import kotlinx.coroutines.flow.FlowCollector

/** Decodes cached detail JSON; a missing row or one that fails to decode is emitted as null. */
internal class DetailDecodeCollector(
    private val collector: FlowCollector<TickerDetailResponse?>,
) : FlowCollector<String?> {
    /**
     * A decode failure becomes null instead of throwing, so a corrupt row looks missing and gets
     * refetched.
     */
    override suspend fun emit(value: String?) {
        val decoded = value?.let {
            runCatching { appJson.decodeFromString(TickerDetailResponse.serializer(), it) }.getOrNull()
        }
        collector.emit(decoded)
    }
}
