/*
 * Hides the add dialog by clearing its shared visibility flag, and keeps the entered field values.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

class CloseAddWhitelistDialog(private val showAddWhitelistDialogState: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showAddWhitelistDialogState.value = false
    }
}
