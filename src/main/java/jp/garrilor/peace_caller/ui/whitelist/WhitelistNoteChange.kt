/*
 * Copies each edit of the note field into noteState without any checks.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * メモ入力を反映する
 */
internal class WhitelistNoteChange(
    private val noteState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newNote: String) {
        noteState.value = newNote
    }
}
