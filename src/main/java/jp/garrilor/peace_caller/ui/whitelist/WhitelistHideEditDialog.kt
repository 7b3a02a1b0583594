package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 編集ダイアログを閉じる
 */
internal class WhitelistHideEditDialog(
    private val showEditWhitelistDialogState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only the visibility flag is reset. The form fields keep their values until the next
     * selection overwrites them.
     */
    override fun invoke() {
        showEditWhitelistDialogState.value = false
    }
}
