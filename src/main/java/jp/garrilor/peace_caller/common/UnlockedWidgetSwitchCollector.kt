/*
 * For each Preferences snapshot, emits the unlocked-widget-switch flag to the wrapped collector,
 * and emits false when no value is stored.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UnlockedWidgetSwitchCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val unlockedWidgetSwitch = value[SettingsDataStore.UNLOCKED_WIDGET_SWITCH_KEY] ?: false
        collector.emit(unlockedWidgetSwitch)
    }
}
