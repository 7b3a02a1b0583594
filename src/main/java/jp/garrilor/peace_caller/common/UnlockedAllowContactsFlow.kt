/*
 * Wraps a preferences flow as a Boolean flow of the unlocked allow-contacts setting.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockedAllowContactsFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source again, and repeated equal values are passed
        // through unfiltered.
        source.collect(UnlockedAllowContactsCollector(collector))
    }
}
