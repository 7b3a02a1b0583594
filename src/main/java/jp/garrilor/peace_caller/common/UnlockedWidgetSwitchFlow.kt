/*
 * Each collect call wraps the given collector in an UnlockedWidgetSwitchCollector and collects the
 * underlying Preferences flow with it.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UnlockedWidgetSwitchFlow(
    private val flow: Flow<Preferences>,
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(UnlockedWidgetSwitchCollector(collector))
    }
}
