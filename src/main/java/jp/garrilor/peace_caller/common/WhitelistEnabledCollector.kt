/*
 * Pulls the whitelist-enabled flag from each Preferences snapshot and emits it; an absent key is
 * emitted as false.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class WhitelistEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val whitelistEnabled = value[SettingsDataStore.WHITELIST_ENABLED_KEY] ?: false
        collector.emit(whitelistEnabled)
    }
}
