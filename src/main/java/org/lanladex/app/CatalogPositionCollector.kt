/*
 * Stores each emitted index and offset pair in model.catalogPositions under the viewport key,
 * replacing the older pair.
 */
package org.lanladex.app

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogPositionCollector(
    private val model: LanladexModel,
    private val viewport: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.catalogPositions.put(viewport, value)
    }
}
