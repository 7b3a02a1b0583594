/*
 * Builds an edit block that stores the flag under NOTIFICATION_ENABLED_KEY; nothing is written
 * until the block is run.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

internal fun notificationEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences -> preferences.set(SettingsDataStore.NOTIFICATION_ENABLED_KEY, enabled) }
