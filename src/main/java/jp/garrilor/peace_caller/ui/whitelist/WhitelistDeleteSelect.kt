/*
 * Records which row the user wants to delete and opens the confirmation dialog; nothing is deleted
 * here.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import jp.garrilor.peace_caller.db.entity.Whitelist

/**
 * 削除対象の行を選択して削除確認ダイアログを開く
 */
internal class WhitelistDeleteSelect(
    private val selectIdState: MutableIntState,
    private val showDeleteWhitelistDialogState: MutableState<Boolean>,
) : (Whitelist) -> Unit {
    override fun invoke(whitelist: Whitelist) {
        // WhitelistDeleteAction reads this id later, so it must be set before the dialog can be
        // confirmed.
        selectIdState.intValue = whitelist.id
        showDeleteWhitelistDialogState.value = true
    }
}
