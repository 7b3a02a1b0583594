/*
 * Turns each Preferences snapshot into the stored block count and emits it, emitting 0 when the
 * key is absent.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class BlockCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val blockCount = value[SettingsDataStore.BLOCK_COUNT_KEY] ?: 0
        collector.emit(blockCount)
    }
}
