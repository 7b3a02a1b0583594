/*
 * Loads a row's values into the shared form states and opens the edit dialog for that row.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import jp.garrilor.peace_caller.db.entity.Whitelist

/**
 * 編集対象の行を選択して編集ダイアログを開く
 */
internal class WhitelistEditSelect(
    private val selectIdState: MutableIntState,
    private val phoneNumberState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val showEditWhitelistDialogState: MutableState<Boolean>,
) : (Whitelist) -> Unit {
    override fun invoke(whitelist: Whitelist) {
        // The shared id tells later code which row the edit applies to, and WhitelistDeleteSelect
        // overwrites the same id.
        selectIdState.intValue = whitelist.id
        phoneNumberState.value = whitelist.phoneNumber
        nameState.value = whitelist.name
        noteState.value = whitelist.note
        // The flag is raised last, so the dialog first appears with the row's values already in
        // place.
        showEditWhitelistDialogState.value = true
    }
}
