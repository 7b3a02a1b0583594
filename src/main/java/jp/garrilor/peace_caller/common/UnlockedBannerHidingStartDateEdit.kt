/*
 * Builds an edit block that saves the date as epoch milliseconds from Date.time, the Long form
 * that unlockedBannerHidingStartDate turns back into a Date.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.MutablePreferences

import java.util.Date

internal fun unlockedBannerHidingStartDateEdit(date: Date): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences.set(SettingsDataStore.UNLOCKED_BANNER_HIDING_START_DATE_KEY, date.time)
    }
