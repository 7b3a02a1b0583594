/*
 * Builds an edit block that writes the given flag, true or false, under
 * UNLOCKED_NOTIFICATION_ENABLED_KEY when the block runs.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun unlockedNotificationEnabledEdit(unlocked: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences.set(SettingsDataStore.UNLOCKED_NOTIFICATION_ENABLED_KEY, unlocked)
    }
