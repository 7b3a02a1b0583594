/*
 * Reads the notification-enabled flag from every Preferences snapshot and emits it downstream,
 * treating a missing key as false.
 */
package jp.garrilor.peace_caller.common

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NotificationEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val notificationEnabled = value[SettingsDataStore.NOTIFICATION_ENABLED_KEY] ?: false
        collector.emit(notificationEnabled)
    }
}
