package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 編集ダイアログを閉じる
 */
internal class WhitelistHideEditDialog(
    private val showEditWhitelistDialogState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val phoneNumberState: MutableState<String>,
    private val noteState: MutableState<String>,
) : () -> Unit {
    /**
     * The form fields are cleared with the flag, so the add dialog never opens with the edited
     * row's values.
     */
    override fun invoke() {
        showEditWhitelistDialogState.value = false
        nameState.value = ""
        phoneNumberState.value = ""
        noteState.value = ""
    }
}
