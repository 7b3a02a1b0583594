/*
 * Checks, on a fresh install, that the app opens on Home and that tapping tab labels swaps the
 * screen shown.
 */
package jp.garrilor.peace_caller

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.assertCountEquals
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()


    @Test
    fun startsOnHomeWithTabBarAndSwitchesTabs() {
        // State is cleared before launch because the activity reads the stored settings and
        // database as it starts.
        resetAppState(ApplicationProvider.getApplicationContext())
        launchMain()
        rule.onNodeWithText(text(R.string.label_block_call)).assertExists()
        // What the main window shows, printed for the README's start command
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.onNodeWithText("Home").assertExists()
        // With nothing unlocked, the whitelist tab is left out of the bar.
        rule.onAllNodesWithText("Whitelist").assertCountEquals(0)

        // Tab labels are also the routes, so clicking the text navigates to that tab.
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText(text(R.string.message_history_not_found)).assertExists()

        rule.onNodeWithText("Setting").performClick()
        rule.onNodeWithText(text(R.string.label_send_notification)).assertExists()
    }
}
