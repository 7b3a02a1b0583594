/*
 * Builds SettingsViewModel instances around the one SettingsDataStore it is given, for use by
 * ViewModelProvider.
 */
package jp.garrilor.peace_caller.ui.setting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import jp.garrilor.peace_caller.common.SettingsDataStore

class SettingsViewModelFactory(
    private val settingsDataStore: SettingsDataStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException rather than yielding the wrong
        // type.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(settingsDataStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
