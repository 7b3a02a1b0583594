/*
 * Collecting this flow collects the wrapped Preferences flow through a BlockCountCollector, so one
 * Int comes out for each snapshot.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class BlockCountFlow(
    private val flow: Flow<Preferences>,
): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(BlockCountCollector(collector))
    }
}
