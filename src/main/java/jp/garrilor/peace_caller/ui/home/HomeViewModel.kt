/*
 * Turns stored settings and call-block records into home screen state. Four settings flows from
 * SettingsDataStore are copied into StateFlows, and block statistics come from the call action DAO
 * as LiveData. The setters write only to the data store, and the collectors started in init pass
 * each stored value back into the matching state flow. The default call screening flag is held in
 * memory only. The thirty-day block count depends on a since date that updateSinceDate recomputes,
 * so that count's query is swapped each time it is called.
 */
package jp.garrilor.peace_caller.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.Date
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.db.AppDatabase
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.data.CallActionSummary
import jp.garrilor.peace_caller.db.entity.CallAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    application: Application,
    private val settingsDataStore: SettingsDataStore,
) : AndroidViewModel(application) {
    private val db: AppDatabase = DatabaseClient.getInstance(application)

    private val _dontShowAgainBlockIncommingCallConfirm = MutableStateFlow(false)
    val dontShowAgainBlockIncommingCallConfirm: StateFlow<Boolean> = _dontShowAgainBlockIncommingCallConfirm

    private val _blockIncomingCalls = MutableStateFlow(false)
    val blockIncomingCalls: StateFlow<Boolean> = _blockIncomingCalls

    /**
     * Starts true and is never read from storage; only setIsDefaultCallScreening changes it.
     */
    private val _isDefaultCallScreening = MutableStateFlow(true)
    val isDefaultCallScreening: StateFlow<Boolean> = _isDefaultCallScreening

    private val _unlockedWhitelistEnabled = MutableStateFlow(false)
    val unlockedWhitelistEnabled: StateFlow<Boolean> = _unlockedWhitelistEnabled

    private val _unlockedBannerHidingStartDate = MutableStateFlow<Date?>(null)
    val unlockedBannerHidingStartDate: StateFlow<Date?> = _unlockedBannerHidingStartDate

    /**
     * Holds no value until updateSinceDate runs, which init does before returning.
     */
    private val _sinceDate30 = MutableLiveData<Date>()
    val sinceDate30: LiveData<Date> = _sinceDate30
    val totalBlockCount: LiveData<Int?>
    val totalBlockCountSinceDate: LiveData<Int?>
    val recentryBlock: LiveData<CallAction?>
    val mostFrequencyBlocked: LiveData<CallActionSummary?>

    init {
        totalBlockCount = db.callActionDao().getTotalBlockCountLiveData()
        // switchMap replaces the DAO query with a new one for each date posted to _sinceDate30, so
        // observers always see the count for the latest date.
        totalBlockCountSinceDate = _sinceDate30.switchMap { since ->
            db.callActionDao().getTotalBlockCountSinceDateLiveData(since)
        }
        recentryBlock = db.callActionDao().getRecentryBlockLiveData()
        mostFrequencyBlocked = db.callActionDao().getMostFrequencyBlockedLiveData()
        updateSinceDate()

        // Mirror the stored settings into the state flows
        viewModelScope.launch {
            // Each collector runs until viewModelScope is cancelled when the view model is
            // cleared.
            settingsDataStore.dontShowAgainBlockIncommingCallConfirm.collect { value ->
                _dontShowAgainBlockIncommingCallConfirm.value = value
            }
        }

        viewModelScope.launch {
            settingsDataStore.blockIncomingCalls.collect { value ->
                _blockIncomingCalls.value = value
            }
        }

        viewModelScope.launch {
            settingsDataStore.unlockedBannerHidingStartDate.collect { value ->
                _unlockedBannerHidingStartDate.value = value
            }
        }

        viewModelScope.launch {
            settingsDataStore.unlockedWhitelistEnabled.collect { value ->
                _unlockedWhitelistEnabled.value = value
            }
        }

    }

    /**
     * The public flow does not change here; it updates once the collector in init receives the
     * stored value.
     */
    fun setDontShowAgainBlockIncommingCallConfirm(block: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setDontShowAgainBlockIncommingCallConfirm(block)
        }
    }

    fun setBlockIncomingCalls(block: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setBlockIncomingCalls(block)
        }
    }

    /**
     * Not persisted, so every new HomeViewModel starts again from true.
     */
    fun setIsDefaultCallScreening(isDefaultCallScreening: Boolean) {
        _isDefaultCallScreening.value = isDefaultCallScreening
    }

    /**
     * Calendar carries the subtraction across month and year boundaries: for example, 10 January
     * minus 30 days gives 11 December of the previous year, with the current time of day kept.
     */
    fun updateSinceDate() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        // LiveData.setValue must run on the main thread, so callers of updateSinceDate must be on
        // it too.
        _sinceDate30.value = calendar.time
    }
}
