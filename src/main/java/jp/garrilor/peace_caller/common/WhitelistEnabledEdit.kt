/*
 * Builds an edit block that stores the flag under WHITELIST_ENABLED_KEY; running it again with
 * another value overwrites the first.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun whitelistEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences.set(SettingsDataStore.WHITELIST_ENABLED_KEY, enabled) }
