/*
 * Draws each home-screen widget and keeps it in step with the stored settings. onUpdate builds the
 * full layout with two click targets, one opening MainActivity and one broadcasting to
 * UpdatePreferencesReceiver, and starts two flow collectors per widget. Each emission of
 * blockIncomingCalls or blockCount goes through one of the companion's update functions, which
 * sends a partial RemoteViews touching only the switch text, its colour and the status text, or
 * the count badge. The companion's collectors map is shared by every instance, so a later onUpdate
 * can cancel the jobs an earlier one started.
 */
package jp.garrilor.peace_caller.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import jp.garrilor.peace_caller.MainActivity
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus

class WidgetProvider : AppWidgetProvider() {
    /**
     * Collectors are launched with a per-widget Job added to this scope, which replaces this
     * SupervisorJob as their parent, so they are cancelled through the collectors map rather than
     * through this scope; the scope still supplies the main dispatcher.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        /** The running collectors of each widget id, replaced on every onUpdate. */
        private val collectors = mutableMapOf<Int, Job>()

        // Applies the on or off state of incoming-call blocking to one widget;
        // partiallyUpdateAppWidget merges these few fields into the widget's current views, so the
        // click handlers set in onUpdate stay in place.
        fun updateWidgetForIncomingCallBlocking(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            blockIncomingCalls: Boolean
        ) {
            Log.d(WidgetProvider::class.simpleName, "updateWidgetForIncomingCallBlocking")
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setTextViewText(
                R.id.switch_text,
                context.getString(
                    if (blockIncomingCalls) R.string.turned_on else R.string.turned_off
                )
            )
            views.setTextColor(
                R.id.switch_text,
                context.getColor(
                    if (blockIncomingCalls) R.color.widget_on_text else R.color.widget_off_text
                )
            )
            views.setTextViewText(
                R.id.status_text,
                context.getString(if (blockIncomingCalls) R.string.blocked else R.string.stopped)
            )
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }

        fun updateWidgetForBlockCount(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            blockCount: Int
        ) {
            Log.d(WidgetProvider::class.simpleName, "updateWidgetForBlockCount")
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            // Positive counts show a badge capped at three digits: 42 shows "42" and 1500 shows
            // "999"; zero or a negative count hides the badge with GONE, which also gives up its
            // layout space.
            if (blockCount > 0) {
                views.setTextViewText(
                    R.id.count_text, if (blockCount > 999) "999" else blockCount.toString()
                )
                views.setViewVisibility(R.id.count_text, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.count_text, View.GONE)
            }
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        Log.d(WidgetProvider::class.simpleName, "onUpdate")
        for (appWidgetId in appWidgetIds) {
            val activityIntent = Intent(context, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new copy, and NEW_TASK is required when starting an activity from a
            // non-activity context.
            activityIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            // Request codes are fixed rather than per widget, so every widget shares the same
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
            val pendingActivityIntent = PendingIntent.getActivity(
                context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val switchIntent = Intent(context, UpdatePreferencesReceiver::class.java)
            switchIntent.action = "jp.garrilor.peace_caller.widget.UPDATE_PREFERENCES"
            val pendingSwitchIntent = PendingIntent.getBroadcast(
                context, 1, switchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setOnClickPendingIntent(R.id.app_image, pendingActivityIntent)
            views.setOnClickPendingIntent(R.id.switch_text_layout, pendingSwitchIntent)

            val settingsDataStore = SettingsDataStore(context)
            // Each collection outlives this call until the next onUpdate of the same widget
            // cancels it, so one pair of collectors per widget keeps it live.
            val collectorJob = SupervisorJob()
            // put returns the job an earlier onUpdate stored for this widget id, if any;
            // cancelling it stops both of that call's collectors, since each was launched as its
            // child.
            collectors.put(appWidgetId, collectorJob)?.cancel()
            settingsDataStore.blockIncomingCalls.onEach { blockIncomingCalls: Boolean ->
                updateWidgetForIncomingCallBlocking(
                    context, appWidgetManager, appWidgetId, blockIncomingCalls
                )
            }.launchIn(coroutineScope + collectorJob)
            settingsDataStore.blockCount.onEach { blockCount: Int ->
                updateWidgetForBlockCount(context, appWidgetManager, appWidgetId, blockCount)
            }.launchIn(coroutineScope + collectorJob)

            // onUpdate runs on the main thread and the collectors are dispatched on
            // Dispatchers.Main, so this full update is sent before their first partial updates are
            // applied.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * super.onReceive routes widget broadcasts to onUpdate and the other callbacks below, so this
     * logging override must keep calling it.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(WidgetProvider::class.simpleName, "onReceive")
        super.onReceive(context, intent)
    }

    /**
     * Each callback from here on only logs and then defers to the default behaviour.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetId: Int, newOptions: Bundle?
    ) {
        Log.d(WidgetProvider::class.simpleName, "onAppWidgetOptionsChanged")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        Log.d(WidgetProvider::class.simpleName, "onDeleted")
        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context?) {
        Log.d(WidgetProvider::class.simpleName, "onEnabled")
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context?) {
        Log.d(WidgetProvider::class.simpleName, "onDisabled")
        super.onDisabled(context)
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        Log.d(WidgetProvider::class.simpleName, "onRestored")
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }

}
