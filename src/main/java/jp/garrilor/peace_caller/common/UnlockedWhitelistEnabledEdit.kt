/*
 * Builds an edit block that writes the given flag under UNLOCKED_WHITELIST_ENABLED_KEY, replacing
 * any previous value when it runs.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun unlockedWhitelistEnabledEdit(unlocked: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences.set(SettingsDataStore.UNLOCKED_WHITELIST_ENABLED_KEY, unlocked) }
