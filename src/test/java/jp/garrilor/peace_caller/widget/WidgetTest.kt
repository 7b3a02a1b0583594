/*
 * Checks the home-screen widget on Robolectric: what it draws from the settings store, how it
 * redraws when those settings change, its update broadcast, and its switch tap. The stock shadow
 * does not apply partial updates, so PartialUpdateShadow reapplies each one to the placed widget's
 * view and counts it in a static counter shared by all tests. Tests place widgets through the
 * shadow AppWidgetManager, write settings through SettingsDataStore, then poll with until() while
 * the main looper is idled, because redraws arrive asynchronously.
 */
package jp.garrilor.peace_caller.widget

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.garrilor.peace_caller.MainActivity
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.resetAppState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast

/** Robolectric's shadow leaves partial updates out: apply them to the placed widget's view. */
@Implements(AppWidgetManager::class)
class PartialUpdateShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        // Counted before reapplying, so a failing reapply still shows up in the count.
        calls++
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }

    companion object {
        /**
         * Static and never reset by the framework, so a test that counts must zero it first.
         */
        var calls = 0
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PartialUpdateShadow::class])
class WidgetTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 10 ms each round so
     * background work can post its updates; the final assert checks again, so a timeout fails the
     * test.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * The !! makes a missing view id throw at once instead of returning null.
     */
    private fun View.textView(id: Int) = findViewById<TextView>(id)!!
    private fun View.text(id: Int) = textView(id).text.toString()
    /**
     * The current blocking setting, taken as the flow's first value.
     */
    private fun blocking() = runBlocking { store.blockIncomingCalls.first() }

    @Before
    fun setUp() = resetAppState(context)

    @Test
    fun widgetShowsTheStoredStateAndBadgeAndRedrawsOnChange() {
        val view = widgets.getViewFor(widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout))
        // After the reset, the widget shows stopped, turned off in the off colour, and no badge.
        until { view.text(R.id.status_text) == context.getString(R.string.stopped) }
        assertEquals(context.getString(R.string.turned_off), view.text(R.id.switch_text))
        assertEquals(context.getColor(R.color.widget_off_text), view.textView(R.id.switch_text).currentTextColor)
        assertEquals(View.GONE, view.textView(R.id.count_text).visibility)

        runBlocking {
            store.setBlockIncomingCalls(true)
            store.incrementBlockCount()
        }
        until { view.text(R.id.count_text) == "1" && view.text(R.id.switch_text) == context.getString(R.string.turned_on) }
        assertEquals(context.getColor(R.color.widget_on_text), view.textView(R.id.switch_text).currentTextColor)
        assertEquals(context.getString(R.string.blocked), view.text(R.id.status_text))
        assertEquals(View.VISIBLE, view.textView(R.id.count_text).visibility)

        // 1 + 999 increments make 1000, yet the badge reads "999": the shown count stops there.
        runBlocking { repeat(999) { store.incrementBlockCount() } }
        until { view.text(R.id.count_text) == "999" }

        view.findViewById<View>(R.id.app_image)!!.performClick()
        // Tapping the app image starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun updateWidgetBroadcastReachesEveryPlacedWidget() {
        val ids = widgets.createWidgets(WidgetProvider::class.java, R.layout.widget_layout, 2)
        Util.updateWidget(context)
        // The broadcast must carry both placed widget ids and be received by WidgetProvider.
        val broadcast = shadowOf(context).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, broadcast.action)
        assertArrayEquals(ids, broadcast.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertTrue(shadowOf(context).getReceiversForIntent(broadcast).any { it is WidgetProvider })
    }

    @Test
    fun repeatedUpdatesLeaveOneCollectorPairPerWidget() {
        PartialUpdateShadow.calls = 0
        widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // Two updates in a row for one widget.
        repeat(2) { Util.updateWidget(context) }
        // About half a second of idling, so late redraws land before the counter is reset or read.
        val settle = { repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        until { PartialUpdateShadow.calls >= 2 }
        settle()
        PartialUpdateShadow.calls = 0
        runBlocking { store.incrementBlockCount() }
        // If the second update had added collectors beside the first, one change would be drawn
        // more than twice.
        until { PartialUpdateShadow.calls >= 2 }
        settle()
        // One change redraws the switch and the badge once each
        assertEquals(2, PartialUpdateShadow.calls)
    }

    @Test
    fun switchTapTogglesBlockingOnlyWithContactsAccessAndTheUnlock() {
        val view = widgets.getViewFor(widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout))
        val switch = view.findViewById<View>(R.id.switch_text_layout)!!
        runBlocking { store.setBlockIncomingCalls(true) }
        switch.performClick()
        // With blocking on but no contacts permission, a tap turns blocking off and shows the
        // contacts message.
        until { !blocking() && ShadowToast.getTextOfLatestToast() == context.getString(R.string.message_can_not_enable_contact) }

        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        switch.performClick()
        // With permission but no unlock, the tap only shows the unlock message and blocking stays
        // off.
        until { ShadowToast.getTextOfLatestToast() == context.getString(R.string.message_widget_switch_unlock) }
        assertTrue(!blocking())

        runBlocking { store.setUnlockedWidgetSwitch(true) }
        // With both permission and unlock, each tap flips blocking and the switch label follows.
        switch.performClick()
        until { blocking() && view.text(R.id.switch_text) == context.getString(R.string.turned_on) }
        switch.performClick()
        until { !blocking() && view.text(R.id.switch_text) == context.getString(R.string.turned_off) }
    }
}
