/*
 * Private flow that routes each collection of its source through EntityMapCollector.
 */
package org.welmenix.invest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.welmenix.invest.data.local.TickerEntity

private class EntityMapFlow(
    private val source: Flow<List<TickerEntity>>,
) : Flow<List<Ticker>> {
    override suspend fun collect(collector: FlowCollector<List<Ticker>>) {
        source.collect(EntityMapCollector(collector))
    }
}

/**
 * Lazy: wrapping does no work until the result is collected.
 */
internal fun Flow<List<TickerEntity>>.mapEntities(): Flow<List<Ticker>> = EntityMapFlow(this)
