/*
 * Keeps the app's call-blocking settings, feature unlock flags and a blocked-call counter in a
 * preferences DataStore reached through the Context. Each value is exposed as a Flow that maps the
 * store's whole data stream, so it re-emits when any key in the store changes, not only its own.
 * Writes go through suspend setters, each running one edit transaction. Getters and setters share
 * the companion's keys, and a key's name and type must stay as they are or values saved earlier
 * can no longer be read.
 */
package jp.garrilor.peace_caller.common

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Typed wrapper over the preferences DataStore. Every getter falls back to false, 0 or null
 * when its key was never written, so a fresh install reads all features as off.
 */
class SettingsDataStore(private val context: Context) {

    /**
     * Internal visibility lets other code in the module read or edit these same entries. Each name
     * string is the identifier the value is stored under.
     */
    companion object Keys {

        internal val DONT_SHOW_AGAIN_BLOCK_INCOMING_CALL_CONFIRM_KEY = booleanPreferencesKey("dont_show_again_block_incoming_call_confirm")
        internal val BLOCK_INCOMING_CALLS_KEY = booleanPreferencesKey("block_incoming_calls")
        internal val NOTIFICATION_ENABLED_KEY = booleanPreferencesKey("notification_enabled")
        internal val ALLOW_CONTACTS_KEY = booleanPreferencesKey("allow_contacts")
        internal val WHITELIST_ENABLED_KEY = booleanPreferencesKey("whitelist_enabled")
        /**
         * Stored as an Int, so counting past Int.MAX_VALUE wraps around to Int.MIN_VALUE.
         */
        internal val BLOCK_COUNT_KEY = intPreferencesKey("block_count_key")
        internal val UNLOCKED_NOTIFICATION_ENABLED_KEY = booleanPreferencesKey("unlocked_notification_enabled")
        internal val UNLOCKED_ALLOW_CONTACTS_KEY = booleanPreferencesKey("unlocked_allow_contacts")
        internal val UNLOCKED_WHITELIST_ENABLED_KEY = booleanPreferencesKey("unlocked_whitelist_enabled")
        /**
         * A Long key because setUnlockedBannerHidingStartDate writes Date.time, not the Date
         * itself.
         */
        internal val UNLOCKED_BANNER_HIDING_START_DATE_KEY = longPreferencesKey("unlocked_banner_hiding_start_date")
        internal val UNLOCKED_WIDGET_SWITCH_KEY = booleanPreferencesKey("unlocked_widget_switch")

    }

    /**
     * Collectors can see the same value several times in a row, because writing an unrelated key
     * also re-emits this flow.
     */
    val dontShowAgainBlockIncommingCallConfirm: Flow<Boolean> =
        context.dataStore.data.map { it[DONT_SHOW_AGAIN_BLOCK_INCOMING_CALL_CONFIRM_KEY] ?: false }

    val blockIncomingCalls: Flow<Boolean> =
        context.dataStore.data.map { it[BLOCK_INCOMING_CALLS_KEY] ?: false }

    val notificationEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[NOTIFICATION_ENABLED_KEY] ?: false }

    val allowContacts: Flow<Boolean> =
        context.dataStore.data.map { it[ALLOW_CONTACTS_KEY] ?: false }

    val whitelistEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[WHITELIST_ENABLED_KEY] ?: false }

    /**
     * Reads 0 both before the first increment and after resetBlockCount.
     */
    val blockCount: Flow<Int> =
        context.dataStore.data.map { it[BLOCK_COUNT_KEY] ?: 0 }

    val unlockedNotificationEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[UNLOCKED_NOTIFICATION_ENABLED_KEY] ?: false }

    val unlockedAllowContacts: Flow<Boolean> =
        context.dataStore.data.map { it[UNLOCKED_ALLOW_CONTACTS_KEY] ?: false }

    val unlockedWhitelistEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[UNLOCKED_WHITELIST_ENABLED_KEY] ?: false }

    // Stored as epoch milliseconds; null while no banner-hiding reward was ever earned
    val unlockedBannerHidingStartDate: Flow<Date?> =
        context.dataStore.data.unlockedBannerHidingStartDate()

    val unlockedWidgetSwitch: Flow<Boolean> =
        context.dataStore.data.map { it[UNLOCKED_WIDGET_SWITCH_KEY] ?: false }

    /**
     * Overwrites any earlier value. Once a key has been written, its getter returns the stored
     * value instead of the fallback.
     */
    suspend fun setDontShowAgainBlockIncommingCallConfirm(dontShow: Boolean) {
        context.dataStore.edit { it[DONT_SHOW_AGAIN_BLOCK_INCOMING_CALL_CONFIRM_KEY] = dontShow }
    }

    suspend fun setBlockIncomingCalls(block: Boolean) {
        context.dataStore.edit { it[BLOCK_INCOMING_CALLS_KEY] = block }
    }

    suspend fun setNotificationEnabled(enabled: Boolean) {
        context.dataStore.edit { it[NOTIFICATION_ENABLED_KEY] = enabled }
    }

    suspend fun setAllowContacts(allow: Boolean) {
        context.dataStore.edit { it[ALLOW_CONTACTS_KEY] = allow }
    }

    suspend fun setWhitelistEnabled(enabled: Boolean) {
        context.dataStore.edit { it[WHITELIST_ENABLED_KEY] = enabled }
    }

    /**
     * The read and the write happen inside one edit, and DataStore runs edits one after another,
     * so concurrent calls do not lose counts. For example, an absent key gives 0 + 1 = 1, and a
     * stored 4 becomes 5.
     */
    suspend fun incrementBlockCount() {
        context.dataStore.edit { it[BLOCK_COUNT_KEY] = (it[BLOCK_COUNT_KEY] ?: 0) + 1 }
    }

    /**
     * Writes 0 rather than removing the key, which reads the same as never having counted.
     */
    suspend fun resetBlockCount() {
        context.dataStore.edit { it[BLOCK_COUNT_KEY] = 0 }
    }

    suspend fun setUnlockedNotificationEnabled(unlocked: Boolean) {
        context.dataStore.edit { it[UNLOCKED_NOTIFICATION_ENABLED_KEY] = unlocked }
    }

    suspend fun setUnlockedAllowContacts(unlocked: Boolean) {
        context.dataStore.edit { it[UNLOCKED_ALLOW_CONTACTS_KEY] = unlocked }
    }

    suspend fun setUnlockedWhitelistEnabled(unlocked: Boolean) {
        context.dataStore.edit { it[UNLOCKED_WHITELIST_ENABLED_KEY] = unlocked }
    }

    /**
     * Saves epoch milliseconds, so Date(1000L) is stored as 1000. No method in this class removes
     * the key, so once it is set, the start date flow stays non-null.
     */
    suspend fun setUnlockedBannerHidingStartDate(date: Date) {
        context.dataStore.edit { it[UNLOCKED_BANNER_HIDING_START_DATE_KEY] = date.time }
    }

    suspend fun setUnlockedWidgetSwitch(unlocked: Boolean) {
        context.dataStore.edit { it[UNLOCKED_WIDGET_SWITCH_KEY] = unlocked }
    }
}
