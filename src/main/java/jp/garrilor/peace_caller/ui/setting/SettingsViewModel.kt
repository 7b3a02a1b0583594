/*
 * Keeps the screen's view of the app settings in step with SettingsDataStore and passes setting
 * changes back to it. At construction, one coroutine per setting collects the store's flow and
 * copies each emission into a private MutableStateFlow, which is exposed to callers as a
 * StateFlow. Setters only write to the store, and the new value reaches the StateFlows through
 * those collectors. All coroutines run in viewModelScope, so they are cancelled when the ViewModel
 * is cleared.
 */
package jp.garrilor.peace_caller.ui.setting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import jp.garrilor.peace_caller.common.SettingsDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {
    /**
     * Each Boolean state starts as false, so observers see false until the store's first emission
     * arrives.
     */
    private val _notificationEnabled = MutableStateFlow(false)
    val notificationEnabled: StateFlow<Boolean> = _notificationEnabled

    private val _allowContacts = MutableStateFlow(false)
    val allowContacts: StateFlow<Boolean> = _allowContacts

    private val _whitelistEnabled = MutableStateFlow(false)
    val whitelistEnabled: StateFlow<Boolean> = _whitelistEnabled
    private val _unlockedNotificationEnabled = MutableStateFlow(false)
    val unlockedNotificationEnabled: StateFlow<Boolean> = _unlockedNotificationEnabled
    private val _unlockedAllowContacts = MutableStateFlow(false)
    val unlockedAllowContacts: StateFlow<Boolean> = _unlockedAllowContacts
    private val _unlockedWhitelistEnabled = MutableStateFlow(false)
    val unlockedWhitelistEnabled: StateFlow<Boolean> = _unlockedWhitelistEnabled
    /**
     * Starts as null and stays null until the store emits a date; a null emission from the store
     * is copied through as well.
     */
    private val _unlockedBannerHidingStartDate = MutableStateFlow<Date?>(null)
    val unlockedBannerHidingStartDate: StateFlow<Date?> = _unlockedBannerHidingStartDate
    private val _unlockedWidgetSwitch = MutableStateFlow(false)
    val unlockedWidgetSwitch: StateFlow<Boolean> = _unlockedWidgetSwitch

    /**
     * Each flow gets its own launch because collect suspends until its flow completes, so chaining
     * the collects in one coroutine would leave the later settings waiting behind the first.
     */
    init {
        viewModelScope.launch {
            settingsDataStore.notificationEnabled.collect {
                _notificationEnabled.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.allowContacts.collect {
                _allowContacts.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.whitelistEnabled.collect {
                _whitelistEnabled.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.unlockedNotificationEnabled.collect {
                _unlockedNotificationEnabled.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.unlockedAllowContacts.collect {
                _unlockedAllowContacts.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.unlockedWhitelistEnabled.collect {
                _unlockedWhitelistEnabled.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.unlockedBannerHidingStartDate.collect {
                _unlockedBannerHidingStartDate.value = it
            }
        }
        viewModelScope.launch {
            settingsDataStore.unlockedWidgetSwitch.collect {
                _unlockedWidgetSwitch.value = it
            }
        }
    }

    /**
     * Returns before the write finishes, and notificationEnabled changes only once the store's
     * flow emits the written value back.
     */
    fun setNotificationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setNotificationEnabled(enabled)
        }
    }

    fun setAllowContacts(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setAllowContacts(enabled)
        }
    }

    fun setWhitelistEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setWhitelistEnabled(enabled)
        }
    }


    fun setUnlockedNotificationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setUnlockedNotificationEnabled(enabled)
        }
    }

    fun setUnlockedAllowContacts(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setUnlockedAllowContacts(enabled)
        }
    }

    fun setUnlockedWhitelistEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setUnlockedWhitelistEnabled(enabled)
        }
    }

    /**
     * Takes a non-null Date, so this ViewModel offers no way to write null back to the store.
     */
    fun setUnlockedBannerHidingStartDate(date: Date) {
        viewModelScope.launch {
            settingsDataStore.setUnlockedBannerHidingStartDate(date)
        }
    }

    /**
     * As with the other setters, the matching StateFlow is updated only through the collector
     * started in init.
     */
    fun setUnlockedWidgetSwitch(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setUnlockedWidgetSwitch(enabled)
        }
    }
}
