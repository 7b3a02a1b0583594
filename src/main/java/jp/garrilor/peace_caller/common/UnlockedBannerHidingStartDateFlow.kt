/*
 * Turns each preferences snapshot into a Date built from the milliseconds stored under
 * UNLOCKED_BANNER_HIDING_START_DATE_KEY, and emits null while that key is unset.
 */
package jp.garrilor.peace_caller.common

import androidx.datastore.preferences.core.Preferences

import java.util.Date

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.unlockedBannerHidingStartDate(): Flow<Date?> {
    return this.map { preferences ->
        preferences[SettingsDataStore.UNLOCKED_BANNER_HIDING_START_DATE_KEY]?.let { dateLong -> Date(dateLong) }
    }
}
