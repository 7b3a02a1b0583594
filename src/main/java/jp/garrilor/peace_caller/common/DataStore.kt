package jp.garrilor.peace_caller.common

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One preferences file for the whole app; SettingsDataStore and the widget read the same store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
