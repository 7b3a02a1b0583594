/*
 * Wraps a Preferences flow so that each collection goes through an AllowContactsCollector, giving
 * one Boolean per upstream snapshot, in order.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AllowContactsFlow(
    private val flow: Flow<Preferences>,
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AllowContactsCollector(collector))
    }
}
