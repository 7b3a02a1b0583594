/*
 * Runs the confirmed deletion of the row chosen by WhitelistDeleteSelect, then closes the delete
 * confirmation dialog.
 */
package jp.garrilor.peace_caller.ui.whitelist

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import jp.garrilor.peace_caller.db.DatabaseClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 削除確定
 */
internal class WhitelistDeleteAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val selectIdState: MutableIntState,
    private val showDeleteWhitelistDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            val dao = DatabaseClient.getInstance(context).whitelistDao()
            // The id is read when the coroutine runs, not when this object is built, so it is
            // always the latest selection.
            val selectId = selectIdState.intValue
            dao.deleteById(selectId)
            // This runs only after deleteById returns, so if the delete throws, the dialog stays
            // open.
            showDeleteWhitelistDialogState.value = false
        }
    }
}
