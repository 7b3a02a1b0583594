package jp.garrilor.peace_caller

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import jp.garrilor.peace_caller.common.dataStore
import jp.garrilor.peace_caller.db.DatabaseClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** One of the app's strings, as the screens show it. */
fun text(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/**
 * The settings store and the database are process-wide singletons that outlive one Robolectric
 * test: each test starts from an empty pair.
 */
fun resetAppState(context: Context) = runBlocking(Dispatchers.IO) {
    // The DataStore edit and Room's clearAllTables both run on IO inside runBlocking, because Room
    // rejects main-thread queries by default.
    context.dataStore.edit { it.clear() }
    DatabaseClient.getInstance(context).clearAllTables()
}

/** Rows of call_actions as "number ACTION REASON", oldest first. */
fun recordedCalls(context: Context): List<String> = runBlocking(Dispatchers.IO) {
    // This is a raw query, ordered by id, so rows come back in insert order. A null reason prints
    // as "null".
    DatabaseClient.getInstance(context).openHelper.readableDatabase
        .query("SELECT phoneNumber, action, actionReason FROM call_actions ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getString(2)}" else null }.toList()
        }
}

/** Starts MainActivity as the launcher does, after the test has laid out the stored state. */
fun launchMain(): MainActivity {
    var activity: MainActivity? = null
    // onActivity runs before launch returns, so activity is set by the next line.
    ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    return activity!!
}

/** A stored setting; a DataStore edit runs its transform on the caller's (main) thread, so the looper runs first. */
fun <T> stored(flow: Flow<T>): T {
    shadowOf(Looper.getMainLooper()).idle()
    return runBlocking { flow.first() }
}

/** Waits until a text is shown (or gone): Room and DataStore answer off the main thread. */
fun ComposeTestRule.waitForText(text: String, shown: Boolean = true) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }
