package jp.garrilor.peace_caller.widget

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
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
        // A receiver's work must not outlive onReceive by much; this scope is private to one
        // broadcast and cancelled in finally, so nothing lingers.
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
                // Reads the stored value at tap time, so each broadcast flips the setting once;
                // two quick taps may read the same value.
                val current = store.blockIncomingCalls.first()
                Log.d(UpdatePreferencesReceiver::class.simpleName, "current: ${if (current) "true" else "false"}")
                store.setBlockIncomingCalls(!current)
                // Redraw the widget so its switch shows the new state.
                Util.updateWidget(context)
            } finally {
                scope.cancel()
            }
        }
    }
}
