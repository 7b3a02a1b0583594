/*
 * Adapts a preferences flow into a Boolean flow of the unlocked whitelist-enabled setting.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockedWhitelistEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every snapshot yields one emission, even when the flag is unchanged, because nothing
        // deduplicates here.
        source.collect(UnlockedWhitelistEnabledCollector(collector))
    }
}
