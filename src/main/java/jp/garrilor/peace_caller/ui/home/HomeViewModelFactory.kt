/*
 * Builds HomeViewModel with the application and settings store it needs, since the default factory
 * cannot pass constructor arguments.
 */
package jp.garrilor.peace_caller.ui.home

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import jp.garrilor.peace_caller.common.SettingsDataStore

class HomeViewModelFactory(
    private val application: Application,
    private val settingsDataStore: SettingsDataStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel, and the cast holds because
        // a HomeViewModel is returned; any other class throws.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            return HomeViewModel(application, settingsDataStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
