/*
 * Checks the history tab with two stored calls: both rows are listed, and expanding a row offers
 * actions that copy its number to the clipboard and open a web search for it.
 */
package jp.garrilor.peace_caller.ui.history

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import jp.garrilor.peace_caller.common.CallActionReason
import jp.garrilor.peace_caller.common.CallActionType
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.CallAction
import jp.garrilor.peace_caller.launchMain
import jp.garrilor.peace_caller.resetAppState
import jp.garrilor.peace_caller.waitForText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HistoryScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun listsCallsAndAnExpandedRowCopiesAndSearchesItsNumber() {
        resetAppState(context)
        // Rows are written before launch so the history query already finds them.
        runBlocking(Dispatchers.IO) {
            DatabaseClient.getInstance(context).callActionDao().insertAll(
                CallAction(phoneNumber = "+81 3-1234-5678", action = CallActionType.BLOCKED, actionReason = null, actionTimestamp = Date()),
                CallAction(phoneNumber = "090-1111-2222", action = CallActionType.PASSED, actionReason = CallActionReason.PASSED_CONTACTS, actionTimestamp = Date()),
            )
        }
        val activity = launchMain()
        rule.onNodeWithText("History").performClick()
        // The list loads off the main thread, so the test waits for a row rather than asserting at
        // once.
        rule.waitForText("090-1111-2222")
        // The action labels are absent until a row is clicked and expanded.
        rule.onNodeWithText("電話番号コピー").assertDoesNotExist()

        rule.onNodeWithText("+81 3-1234-5678").performClick()
        rule.onNodeWithText("電話番号コピー").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The copied text is the number exactly as stored, with its plus sign and spaces.
        assertEquals("+81 3-1234-5678", clipboard!!.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("インターネット検索").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // In the search query the plus sign is escaped as %2B and the space as %20, so the URI
        // ends with the whole stored number.
        assertTrue(intent.dataString!!.endsWith("q=%2B81%203-1234-5678"))
    }
}
