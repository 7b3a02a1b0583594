/*
 * Drives the Whitelist screen through Compose UI on Robolectric, checking both what it shows and
 * the rows its DAO stores. Each test resets app state, turns the whitelist unlock on, inserts any
 * starting rows straight through the DAO, then launches the main screen and opens the tab. Checks
 * use two views: rows() reads the table directly, and Compose nodes are found by label text or
 * content description. Dialog actions are followed by idling the main looper or waiting, so queued
 * saves and redraws finish before anything is asserted.
 */
package jp.garrilor.peace_caller.ui.whitelist

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.Whitelist
import jp.garrilor.peace_caller.launchMain
import jp.garrilor.peace_caller.resetAppState
import jp.garrilor.peace_caller.text
import jp.garrilor.peace_caller.waitForText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WhitelistScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val dao = DatabaseClient.getInstance(context).whitelistDao()

    /**
     * Reads every stored row on the IO dispatcher and flattens each to "name number note", sorted
     * so comparisons ignore row order; an empty note leaves a trailing space, as in "B 222 ".
     */
    private fun rows() = runBlocking(Dispatchers.IO) { dao.getAll() }.map { "${it.name} ${it.phoneNumber} ${it.note}" }.sorted()
    /**
     * Fields are found by their label text, so assertTextEquals on one expects the label followed
     * by the typed value.
     */
    private fun field(label: Int) = rule.onNodeWithText(text(label))

    /**
     * Opens the add dialog, fills the three fields, presses register, then idles the main looper
     * so work the click posted runs before the caller checks.
     */
    private fun register(name: String, number: String, note: String) {
        rule.onNodeWithContentDescription(text(R.string.add_whitelist)).performClick()
        field(R.string.name).performTextInput(name)
        field(R.string.phone_number).performTextInput(number)
        field(R.string.note).performTextInput(note)
        rule.onNodeWithText(text(R.string.register)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun setUp() {
        // The unlock is written after the reset, so it holds for the test.
        resetAppState(context)
        // The Whitelist tab shows only once the feature is unlocked
        runBlocking { SettingsDataStore(context).setUnlockedWhitelistEnabled(true) }
    }

    /**
     * Rows go in before launch so the first load shows them.
     */
    private fun openWhitelist(vararg stored: Whitelist) {
        runBlocking { stored.forEach { dao.insertAll(it) } }
        launchMain()
        rule.onNodeWithText("Whitelist").performClick()
    }

    @Test
    fun addRegistersDigitsOnlyAndRejectsEmptyOrRegisteredNumbers() {
        openWhitelist()
        register("Alice", "0312345678", "note")
        rule.waitUntil { rows() == listOf("Alice 0312345678 note") }
        rule.waitForText("Alice")
        rule.waitForText(text(R.string.register), false)

        // The fields were cleared, and the number takes digits only
        rule.onNodeWithContentDescription(text(R.string.add_whitelist)).performClick()
        // The whole input "090-1" is dropped rather than filtered to "0901", so the field stays
        // empty, as the next line asserts.
        field(R.string.phone_number).performTextInput("090-1")
        field(R.string.phone_number).assertTextEquals(text(R.string.phone_number), "")
        // An empty number must not save; the required message appears instead.
        rule.onNodeWithText(text(R.string.register)).performClick()
        rule.waitForText(text(R.string.phone_number_is_required_validate_message))

        // This number was saved above, so the duplicate check blocks it and the row count stays 1.
        field(R.string.phone_number).performTextInput("0312345678")
        rule.onNodeWithText(text(R.string.register)).performClick()
        rule.waitForText(text(R.string.message_already_registered_in_the_whitelist))
        assertEquals(1, rows().size)
    }

    @Test
    fun editFillsTheDialogAndRejectsAnotherRowsNumber() {
        // A has the newer timestamp and appears first, so index 0 below is A's edit button.
        openWhitelist(
            Whitelist(phoneNumber = "111", name = "A", note = "", timestamp = Date()),
            Whitelist(phoneNumber = "222", name = "B", note = "", timestamp = Date(0)),
        )
        // A cancelled edit leaves nothing behind for the add dialog
        rule.onAllNodesWithContentDescription(text(R.string.edit))[0].performClick()
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        rule.onNodeWithContentDescription(text(R.string.add_whitelist)).performClick()
        // The add dialog opens with empty fields even after an edit was opened and cancelled.
        field(R.string.name).assertTextEquals(text(R.string.name), "")
        rule.onNodeWithText(text(R.string.cancel)).performClick()

        rule.onAllNodesWithContentDescription(text(R.string.edit))[0].performClick()
        field(R.string.name).assertTextEquals(text(R.string.name), "A")
        field(R.string.phone_number).performTextClearance()
        // "222" belongs to row B, so saving A with it must be refused.
        field(R.string.phone_number).performTextInput("222")
        rule.onNodeWithText(text(R.string.register)).performClick()
        rule.waitForText(text(R.string.message_already_registered_in_the_whitelist))

        // Its own unchanged number saves
        field(R.string.phone_number).performTextClearance()
        field(R.string.phone_number).performTextInput("111")
        // Typed onto A's empty note, making it "friend".
        field(R.string.note).performTextInput("friend")
        rule.onNodeWithText(text(R.string.register)).performClick()
        rule.waitUntil { rows() == listOf("A 111 friend", "B 222 ") }
        rule.waitForText(text(R.string.register), false)
    }

    @Test
    fun deleteAfterConfirmRemovesOnlyTheChosenRowAndANoteExpands() {
        openWhitelist(
            Whitelist(phoneNumber = "111", name = "A", note = "my note", timestamp = Date()),
            Whitelist(phoneNumber = "222", name = "B", note = "", timestamp = Date(0)),
        )
        // A row's note stays hidden until its name is tapped.
        rule.onNodeWithText("my note").assertDoesNotExist()
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("my note").assertExists()

        // Index 1 is B, the older row.
        rule.onAllNodesWithContentDescription(text(R.string.delete))[1].performClick()
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        // Lets any delete the cancel might have started run before the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, rows().size)

        rule.onAllNodesWithContentDescription(text(R.string.delete))[1].performClick()
        // The text lookup finds the confirm button, not the row icons that only carry this string
        // as a content description.
        rule.onNodeWithText(text(R.string.delete)).performClick()
        rule.waitUntil { rows() == listOf("A 111 my note") }
        rule.waitForText("B", false)
        rule.waitForText(text(R.string.cancel), false)
    }
}
