/*
 * Exposes the CallAction list from the DAO's getAllLiveData. The LiveData is obtained once, when
 * the view model is built, and observers then receive its updates.
 */
package jp.garrilor.peace_caller.ui.history

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import jp.garrilor.peace_caller.db.AppDatabase
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.CallAction

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val db: AppDatabase = DatabaseClient.getInstance(application)

    val items: LiveData<List<CallAction>> = db.callActionDao().getAllLiveData()
}
