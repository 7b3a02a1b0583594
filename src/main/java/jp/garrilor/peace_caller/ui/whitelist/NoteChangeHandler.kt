/*
 * Copies each edited note text into the shared note state without any checks.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

class NoteChangeHandler(private val noteState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        noteState.value = value
    }
}
