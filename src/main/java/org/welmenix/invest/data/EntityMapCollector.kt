/*
 * Turns every emitted entity list into a ticker list with toTicker, keeping order and size, so an
 * empty list emits empty.
 */
package org.welmenix.invest.data

import kotlinx.coroutines.flow.FlowCollector
import org.welmenix.invest.data.local.TickerEntity

/** Map a [TickerEntity] page to display [Ticker]s. */
internal class EntityMapCollector(
    private val collector: FlowCollector<List<Ticker>>,
) : FlowCollector<List<TickerEntity>> {
    override suspend fun emit(value: List<TickerEntity>) {
        collector.emit(value.map { it.toTicker() })
    }
}
