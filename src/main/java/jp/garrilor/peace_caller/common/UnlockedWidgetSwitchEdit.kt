/*
 * Builds an edit block that stores the flag under UNLOCKED_WIDGET_SWITCH_KEY; nothing changes
 * until the block is run.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun unlockedWidgetSwitchEdit(unlocked: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences.set(SettingsDataStore.UNLOCKED_WIDGET_SWITCH_KEY, unlocked) }
