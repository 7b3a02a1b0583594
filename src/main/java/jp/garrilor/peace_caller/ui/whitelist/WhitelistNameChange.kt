/*
 * Copies each edit of the name field into nameState without any checks.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 名前入力を反映する
 */
internal class WhitelistNameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        nameState.value = newName
    }
}
