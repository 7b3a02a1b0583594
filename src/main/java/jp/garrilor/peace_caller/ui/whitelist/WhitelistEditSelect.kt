package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import jp.garrilor.peace_caller.db.entity.Whitelist

/**
 * 編集対象の行を選択して編集ダイアログを開く
 */
internal class WhitelistEditSelect(
    private val selectIdDelegate: MutableIntState,
    private val phoneNumberDelegate: MutableState<String>,
    private val nameDelegate: MutableState<String>,
    private val noteDelegate: MutableState<String>,
    private val showEditWhitelistDialogDelegate: MutableState<Boolean>,
) : (Whitelist) -> Unit {
    /**
     * Copies the row into the shared form fields before showing the dialog, so the dialog opens
     * already filled with this row.
     */
    override fun invoke(whitelist: Whitelist) {
        selectIdDelegate.intValue = whitelist.id
        phoneNumberDelegate.value = whitelist.phoneNumber
        nameDelegate.value = whitelist.name
        noteDelegate.value = whitelist.note
        // Set last, after the fields are filled, so the dialog never opens with the previous row's
        // values.
        showEditWhitelistDialogDelegate.value = true
    }
}
