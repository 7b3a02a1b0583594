/*
 * Builds an edit block that stores the flag under UNLOCKED_ALLOW_CONTACTS_KEY, replacing any
 * earlier value once the block runs.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun unlockedAllowContactsEdit(unlocked: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences.set(SettingsDataStore.UNLOCKED_ALLOW_CONTACTS_KEY, unlocked) }
