/*
 * Forwards nullable-detail Async values to a non-null collector, keeping Error and Loading as they
 * are.
 */
package org.welmenix.invest.data

import kotlinx.coroutines.flow.FlowCollector
import org.welmenix.invest.ui.Async

internal class AsyncWrapCollector(
    private val collector: FlowCollector<Async<TickerDetailResponse>>,
) : FlowCollector<Async<TickerDetailResponse?>> {
    override suspend fun emit(value: Async<TickerDetailResponse?>) {
        // A Success carrying null throws at the non-null assertion.
        collector.emit(
            when (value) {
                is Async.Success -> Async.Success(value.data!!)
                is Async.Error -> value
                Async.Loading -> Async.Loading
            },
        )
    }
}
