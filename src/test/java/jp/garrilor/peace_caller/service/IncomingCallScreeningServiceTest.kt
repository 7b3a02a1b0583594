/*
 * Drives IncomingCallScreeningService under Robolectric through its outcomes: blocked, passed for
 * a contact or a whitelisted number, and passed because blocking is off. Each check builds call
 * details for a number and waits for the service's asynchronous response. It then inspects the
 * CallResponse, the call_actions rows, the stored block count and any posted notifications. setUp
 * clears stored state, installs a contacts provider and turns blocking on, so each test starts
 * with blocking on and every exception off.
 */
package jp.garrilor.peace_caller.service

import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.CallScreeningService.CallResponse
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.Whitelist
import jp.garrilor.peace_caller.recordedCalls
import jp.garrilor.peace_caller.resetAppState
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(AndroidJUnit4::class)
class IncomingCallScreeningServiceTest {
    /** Contacts provider stand-in: a lookup finds only CONTACT. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply {
                // The lookup URI ends in the encoded number; CONTACT is all digits, so encoding
                // leaves it unchanged and the comparison matches.
                if (uri.lastPathSegment == CONTACT) addRow(arrayOf(1))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)

    @Before
    fun setUp() = runBlocking {
        resetAppState(context)
        // The provider is registered under the contacts authority so that the service's
        // PhoneLookup query reaches it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        store.setBlockIncomingCalls(true)
    }

    private fun screen(number: String): CallResponse {
        // A fresh service is set up for each call, so no response from an earlier call is read
        // back.
        val service = Robolectric.setupService(IncomingCallScreeningService::class.java)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).build())
        val shadow = Shadow.extract<ShadowCallScreeningService>(service)
        val deadline = System.currentTimeMillis() + 10_000
        // The response arrives from the service's IO coroutine, so this polls for up to 10 seconds
        // and idles the main looper between checks; if no response comes, get() throws and the
        // test fails.
        while (!shadow.lastRespondToCallInput.isPresent && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return shadow.lastRespondToCallInput.get().callResponse
    }

    private fun formatted(number: String) = Util.formatPhoneNumber(context, number)

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun blockedCallIsRecordedCountedAndNotifiedOnlyWhenNotificationsAreOn() = runBlocking {
        val first = screen("09011112222")
        assertTrue(first.disallowCall && first.rejectCall)
        // Notifications are off after the reset, so the first blocked call is recorded and counted
        // but posts nothing.
        assertEquals(listOf("${formatted("09011112222")} BLOCKED null"), recordedCalls(context))
        assertEquals(1, store.blockCount.first())
        assertTrue(notifications().isEmpty())

        store.setNotificationEnabled(true)
        screen("0312345678")
        assertEquals(2, recordedCalls(context).size)
        assertEquals(2, store.blockCount.first())
        // single() also proves that the first call left no notification behind; android.text is
        // the extras key that holds the content text.
        val text = notifications().single().extras.getString("android.text")
        assertTrue(text!!.contains(formatted("0312345678")))
    }

    @Test
    fun contactAndWhitelistedNumbersPassOnlyWhileTheirSettingsAreOn() = runBlocking {
        DatabaseClient.getInstance(context).whitelistDao().insertAll(Whitelist(phoneNumber = WHITELISTED, name = "w", note = "", timestamp = Date()))
        // Both settings off: neither number is spared
        assertTrue(screen(CONTACT).disallowCall)
        assertTrue(screen(WHITELISTED).disallowCall)

        store.setAllowContacts(true)
        store.setWhitelistEnabled(true)
        assertFalse(screen(CONTACT).disallowCall)
        assertFalse(screen(WHITELISTED).disallowCall)
        // drop(2) skips the two BLOCKED rows left by the checks made with both settings off.
        assertEquals(
            listOf(
                "${formatted(CONTACT)} PASSED PASSED_CONTACTS",
                "${formatted(WHITELISTED)} PASSED PASSED_WHITELIST"
            ),
            recordedCalls(context).drop(2)
        )
        // The two passes do not add to the count, which stays at the two earlier blocks.
        assertEquals(2, store.blockCount.first())
    }

    @Test
    fun blockingOffLetsCallsThroughWithoutARecord() = runBlocking {
        // This undoes setUp's blocking, so the service answers before it looks at contacts or the
        // whitelist.
        store.setBlockIncomingCalls(false)
        val response = screen("09011112222")
        assertFalse(response.disallowCall || response.rejectCall)
        assertTrue(recordedCalls(context).isEmpty())
        assertEquals(0, store.blockCount.first())
    }

    companion object {
        const val CONTACT = "09033334444"
        const val WHITELISTED = "08055556666"
    }
}
