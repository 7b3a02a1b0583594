/*
 * Exercises the home screen through the launched activity. It covers the block switch with its
 * confirmation dialog and contacts permission, and the call summary built from stored rows. It
 * also covers the warning and request for the call-screening role, and the start-up pass that
 * switches off settings whose permission is missing. Each test starts from cleared state and reads
 * stored values through stored(), which idles the main looper first so that pending DataStore
 * edits land.
 */
package jp.garrilor.peace_caller.ui.home

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import jp.garrilor.peace_caller.MainActivity
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.CallActionType
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.CallAction
import jp.garrilor.peace_caller.launchMain
import jp.garrilor.peace_caller.resetAppState
import jp.garrilor.peace_caller.text
import jp.garrilor.peace_caller.waitForText
import jp.garrilor.peace_caller.stored
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)

    private fun blocking() = stored(store.blockIncomingCalls)

    @Before
    fun setUp() = resetAppState(context)

    @Test
    fun blockSwitchAsksForConfirmationAndStoresOnlyOnConfirm() {
        // Granting READ_CONTACTS up front lets the switch go straight to the dialog instead of a
        // permission request.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        launchMain()
        // onNode requires a single match, so Home must show exactly one toggleable node, the block
        // switch.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        rule.waitForIdle()
        assertFalse(blocking())

        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(text(R.string.block_incomming_call_confirm_dialog_message)).assertExists()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        // The setting is stored asynchronously, hence waitUntil instead of a direct assertion.
        rule.waitUntil { blocking() }

        // Off needs no confirmation
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil { !blocking() }
    }

    @Test
    fun dontShowAgainSkipsTheConfirmDialog() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        // With the don't-show-again flag stored before launch, the switch turns blocking on with
        // no dialog.
        runBlocking { store.setDontShowAgainBlockIncommingCallConfirm(true) }
        launchMain()
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil { blocking() }
        rule.onAllNodesWithText(text(R.string.block_incomming_call_confirm_dialog_message)).assertCountEquals(0)
    }

    @Test
    fun deniedContactsPermissionKeepsBlockingOffAndShowsTheSnackbar() {
        val activity = launchMain()
        rule.onNode(isToggleable()).performClick()
        // Without the grant, turning the switch on requests READ_CONTACTS alone; the test then
        // delivers the denial itself through onRequestPermissionsResult.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        rule.waitForText(text(R.string.message_can_not_enable_contact))
        assertFalse(blocking())
    }

    @Test
    fun summaryShowsCountsMostRecentAndMostFrequentCalls() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val now = Date().time
        val recent = Date(now - 60_000)
        // Four blocked rows: 111 twice, at 2 and 3 days back; 222 one minute back; and 333 forty
        // days back.
        runBlocking(Dispatchers.IO) {
            DatabaseClient.getInstance(context).callActionDao().insertAll(
                CallAction(phoneNumber = "111", action = CallActionType.BLOCKED, actionReason = null, actionTimestamp = Date(now - 2 * day)),
                CallAction(phoneNumber = "111", action = CallActionType.BLOCKED, actionReason = null, actionTimestamp = Date(now - 3 * day)),
                CallAction(phoneNumber = "222", action = CallActionType.BLOCKED, actionReason = null, actionTimestamp = recent),
                CallAction(phoneNumber = "333", action = CallActionType.BLOCKED, actionReason = null, actionTimestamp = Date(now - 40 * day)),
            )
        }
        launchMain()
        rule.waitForText(text(R.string.times, 4))
        // The other count is 3, which leaves out only the row that is 40 days old.
        rule.onNodeWithText(text(R.string.times, 3)).assertExists()
        // 222 is the newest row, shown with its date under the number.
        rule.onNodeWithText("222\n" + Util.dateFormat(recent)).assertExists()
        // 111 occurs twice, so it is the most frequent number, shown with its count of 2.
        rule.onNodeWithText("111\n" + text(R.string.times, 2)).assertExists()
    }

    @Test
    fun emptySummaryShowsZeroCountsAndNoCallCards() {
        launchMain()
        // Both counts read 0, and neither call card's heading appears.
        rule.onAllNodesWithText(text(R.string.times, 0)).assertCountEquals(2)
        rule.onAllNodesWithText(text(R.string.summary_label_recentry_block_calls)).assertCountEquals(0)
        rule.onAllNodesWithText(text(R.string.summary_label_most_frequency_blocked_number)).assertCountEquals(0)
    }

    @Test
    fun roleWarningShowsUntilTheRoleIsHeldAndTheRoleIsAskedForOnce() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The role is not held at launch, so the warning shows and the activity asks for the role
        // at once.
        rule.onNodeWithText(text(R.string.message_require_default_call_screening)).assertExists()
        scenario.onActivity {
            assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(it).nextStartedActivityForResult.intent.action)
        }
        // The resume that follows the role dialog does not ask again
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // A null here means the second resume started nothing.
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        scenario.close()

        // Once Robolectric reports the role as held, a new launch shows no warning.
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        launchMain()
        rule.onAllNodesWithText(text(R.string.message_require_default_call_screening)).assertCountEquals(0)
    }

    @Test
    fun startTurnsOffSettingsWhosePermissionIsMissingAndResetsTheBlockCount() {
        // Both settings are on and the count is 1, but neither permission is granted.
        runBlocking {
            store.setBlockIncomingCalls(true)
            store.setNotificationEnabled(true)
            store.incrementBlockCount()
        }
        launchMain()
        // Start-up switches both settings off for want of permission and puts the count back to 0.
        rule.waitUntil { !blocking() && !stored(store.notificationEnabled) }
        assertEquals(0, stored(store.blockCount))

        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            store.setBlockIncomingCalls(true)
            store.setNotificationEnabled(true)
        }
        // With both permissions granted, the stored settings survive start-up and can be read
        // directly after launch.
        launchMain()
        assertTrue(blocking() && stored(store.notificationEnabled))
    }
}
