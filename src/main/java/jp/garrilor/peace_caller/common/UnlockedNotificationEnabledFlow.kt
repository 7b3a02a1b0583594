/*
 * Presents a preferences flow as a Boolean flow of the unlocked notification-enabled setting.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockedNotificationEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Collection is cold: each collector triggers its own source collection and gets one
        // Boolean per snapshot.
        source.collect(UnlockedNotificationEnabledCollector(collector))
    }
}
