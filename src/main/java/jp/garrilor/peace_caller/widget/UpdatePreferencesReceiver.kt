package jp.garrilor.peace_caller.widget

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.common.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class UpdatePreferencesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(UpdatePreferencesReceiver::class.simpleName, "onReceive")
        // Toasts use the application context, which stays valid after this receiver returns.
        val applicationContext = context.applicationContext
        val store = SettingsDataStore(context)
        // goAsync keeps the broadcast, and so the process, alive until finish in finally; this
        // scope is private to one broadcast and cancelled there too, so nothing lingers.
        val pendingResult = goAsync()
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        scope.launch {
            try {
                // Blocking needs contact access; switch it off if that was revoked
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    store.setBlockIncomingCalls(false)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(applicationContext, ContextCompat.getString(applicationContext, R.string.message_can_not_enable_contact), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // The widget toggle does nothing until unlocked; the user only gets a toast.
                val unlocked = store.unlockedWidgetSwitch.first()
                if (!unlocked) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(applicationContext, ContextCompat.getString(applicationContext, R.string.message_widget_switch_unlock), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // Reads and writes in one edit transaction, so each broadcast flips the setting
                // once, even when two quick taps overlap.
                context.dataStore.edit {
                    val current = it[SettingsDataStore.BLOCK_INCOMING_CALLS_KEY] ?: false
                    Log.d(UpdatePreferencesReceiver::class.simpleName, "current: $current")
                    it[SettingsDataStore.BLOCK_INCOMING_CALLS_KEY] = !current
                }
                // Redraw the widget so its switch shows the new state.
                Util.updateWidget(context)
            } finally {
                pendingResult.finish()
                scope.cancel()
            }
        }
    }
}
