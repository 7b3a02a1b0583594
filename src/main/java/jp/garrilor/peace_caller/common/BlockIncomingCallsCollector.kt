/*
 * Reads the block-incoming-calls flag from each Preferences snapshot and passes it on; an unset
 * key is sent as false.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class BlockIncomingCallsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val blockIncomingCalls = value[SettingsDataStore.BLOCK_INCOMING_CALLS_KEY] ?: false
        collector.emit(blockIncomingCalls)
    }
}
