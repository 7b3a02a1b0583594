/*
 * Copies each edited name text into the shared name state without any checks.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

class NameChangeHandler(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
