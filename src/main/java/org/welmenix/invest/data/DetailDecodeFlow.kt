/*
 * Cold flow that decodes each cached JSON string from its source through DetailDecodeCollector as
 * it is collected.
 */
package org.welmenix.invest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DetailDecodeFlow(
    private val source: Flow<String?>,
) : Flow<TickerDetailResponse?> {
    override suspend fun collect(collector: FlowCollector<TickerDetailResponse?>) {
        source.collect(DetailDecodeCollector(collector))
    }
}
