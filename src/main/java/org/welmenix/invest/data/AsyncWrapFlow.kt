/*
 * Wraps a nullable-detail Async flow, and each collection hands the downstream collector to
 * AsyncWrapCollector, which converts every value.
 */
package org.welmenix.invest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.welmenix.invest.ui.Async

// Narrows a successful detail to non-null before emitting downstream.
internal class AsyncWrapFlow(
    private val source: Flow<Async<TickerDetailResponse?>>,
) : Flow<Async<TickerDetailResponse>> {
    override suspend fun collect(collector: FlowCollector<Async<TickerDetailResponse>>) {
        source.collect(AsyncWrapCollector(collector))
    }
}
