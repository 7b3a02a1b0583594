/*
 * Turns each preferences snapshot into the unlocked allow-contacts Boolean for the wrapped
 * collector.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UnlockedAllowContactsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is forwarded as false, never null.
        collector.emit(value[SettingsDataStore.UNLOCKED_ALLOW_CONTACTS_KEY] ?: false)
    }
}
