/*
 * Maps each preferences snapshot to the unlocked whitelist-enabled Boolean for the wrapped
 * collector.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UnlockedWhitelistEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to false when the key was never written.
        collector.emit(value[SettingsDataStore.UNLOCKED_WHITELIST_ENABLED_KEY] ?: false)
    }
}
