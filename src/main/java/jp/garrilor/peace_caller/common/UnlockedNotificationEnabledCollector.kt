/*
 * Reduces each preferences snapshot to the unlocked notification-enabled flag and hands it to the
 * wrapped collector.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UnlockedNotificationEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A store without this key reads as false.
        collector.emit(value[SettingsDataStore.UNLOCKED_NOTIFICATION_ENABLED_KEY] ?: false)
    }
}
