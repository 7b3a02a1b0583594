/*
 * Decides, for each call the system hands over, whether to let it ring or reject it, and logs the
 * outcome. onScreenCall takes the number and starts a coroutine on the IO dispatcher. In that
 * coroutine, screen reads the stored settings in turn and consults isInContacts and the whitelist
 * table. It calls record for passes and blocks, and for blocks it also bumps the counter,
 * refreshes the widget and may call notifyBlocked. The CallResponse it returns goes to
 * respondToCall from that coroutine, after onScreenCall has already returned.
 */
package jp.garrilor.peace_caller.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.app.NotificationCompat
import java.util.Date
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.CallActionReason
import jp.garrilor.peace_caller.common.CallActionType
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.CallAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The system calls this for each incoming call once the app holds ROLE_CALL_SCREENING. Calls pass
 * while blocking is off; otherwise a contact or a whitelisted number passes and is recorded with
 * its reason, and any other call is rejected, recorded and counted.
 */
class IncomingCallScreeningService : CallScreeningService() {
    // The settings and the database are read off the main thread
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        // A call with no handle is screened as the empty number rather than skipped.
        val phoneNumber = callDetails.handle?.schemeSpecificPart ?: ""
        coroutineScope.launch {
            respondToCall(callDetails, screen(phoneNumber))
        }
    }

    private suspend fun screen(phoneNumber: String): CallResponse {
        val settingsDataStore = SettingsDataStore(applicationContext)
        val allow = CallResponse.Builder().build()
        // With blocking off the call passes before any lookup and leaves no record or count.
        if (!settingsDataStore.blockIncomingCalls.first()) {
            return allow
        }
        // Contacts are checked before the whitelist, so a number found in both is recorded with
        // PASSED_CONTACTS.
        if (settingsDataStore.allowContacts.first() && isInContacts(phoneNumber)) {
            record(phoneNumber, CallActionType.PASSED, CallActionReason.PASSED_CONTACTS)
            return allow
        }
        if (settingsDataStore.whitelistEnabled.first()) {
            val whitelist = DatabaseClient.getInstance(applicationContext).whitelistDao().getAll()
            if (Util.containsPhoneNumber(whitelist.map { it.phoneNumber }, phoneNumber)) {
                record(phoneNumber, CallActionType.PASSED, CallActionReason.PASSED_WHITELIST)
                return allow
            }
        }
        // Reaching here means no enabled exception matched; the row is written before the count is
        // bumped and the widget redrawn.
        record(phoneNumber, CallActionType.BLOCKED, null)
        settingsDataStore.incrementBlockCount()
        Util.updateWidget(applicationContext)
        if (settingsDataStore.notificationEnabled.first()) {
            notifyBlocked(Util.formatPhoneNumber(applicationContext, phoneNumber))
        }
        // Both flags are set: disallow keeps the call from reaching the user, and reject declines
        // it as if the user had.
        return CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .build()
    }

    private fun isInContacts(phoneNumber: String): Boolean {
        // The number is URI-encoded into the PhoneLookup filter path; a null cursor counts as not
        // found.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use {
            return it.count > 0
        }
        return false
    }

    /**
     * The number is stored as formatted by Util.formatPhoneNumber, not as the raw handle, so
     * readers of call_actions see the formatted form.
     */
    private fun record(phoneNumber: String, action: CallActionType, reason: CallActionReason?) {
        DatabaseClient.getInstance(applicationContext).callActionDao().insertAll(
            CallAction(
                phoneNumber = Util.formatPhoneNumber(applicationContext, phoneNumber),
                action = action,
                actionReason = reason,
                actionTimestamp = Date()
            )
        )
    }

    private fun notifyBlocked(phoneNumber: String) {
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // The channel is created on every call so that it exists before the first notify; creating
        // it again with the same id is permitted.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_blocked_calls),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_block)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_blocked_call, phoneNumber))
            .setAutoCancel(true)
            .build()
        // One notification per blocked call
        notificationManager.notify(Date().time.toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "blocked_calls"
    }
}
