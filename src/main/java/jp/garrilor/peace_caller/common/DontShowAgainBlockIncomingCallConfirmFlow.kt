/*
 * Maps every preferences snapshot the flow emits to the flag stored under
 * DONT_SHOW_AGAIN_BLOCK_INCOMING_CALL_CONFIRM_KEY, reading false while that key is unset.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.dontShowAgainBlockIncomingCallConfirm(): Flow<Boolean> {
    return this.map { preferences -> preferences[SettingsDataStore.DONT_SHOW_AGAIN_BLOCK_INCOMING_CALL_CONFIRM_KEY] ?: false }
}
