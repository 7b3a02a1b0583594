/*
 * Maps each Preferences snapshot to the allow-contacts Boolean and passes it downstream, sending
 * false when the key is missing.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AllowContactsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val allowContacts = value[SettingsDataStore.ALLOW_CONTACTS_KEY] ?: false
        collector.emit(allowContacts)
    }
}
