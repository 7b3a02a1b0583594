/*
 * Closes the delete dialog without deleting anything.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 削除ダイアログを閉じる
 */
internal class WhitelistDeleteDismiss(
    private val showDeleteWhitelistDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // selectIdState keeps its old id until the next selection overwrites it.
        showDeleteWhitelistDialogState.value = false
    }
}
