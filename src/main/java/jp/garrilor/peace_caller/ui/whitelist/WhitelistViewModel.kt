/*
 * Exposes the whitelist entries to the UI as LiveData read through the app's database client.
 */
package jp.garrilor.peace_caller.ui.whitelist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import jp.garrilor.peace_caller.db.AppDatabase
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.Whitelist

class WhitelistViewModel(application: Application) : AndroidViewModel(application) {

    private val db: AppDatabase = DatabaseClient.getInstance(application)

    /**
     * Built once per view model, so observers reuse this same LiveData across configuration
     * changes instead of starting a new query.
     */
    val items: LiveData<List<Whitelist>> = db.whitelistDao().getAllLiveData()
}
