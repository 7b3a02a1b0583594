/*
 * Accepts an edit of the phone number field only if every character is a digit.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 電話番号入力を数字のみに制限する
 */
internal class WhitelistPhoneNumberChange(
    private val phoneNumberState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newPhoneNumber: String) {
        // An empty string passes, so the field can be cleared. isDigit also accepts non-ASCII
        // Unicode digits, and a rejected edit leaves the old value in place.
        if (newPhoneNumber.all { it.isDigit() }) {
            phoneNumberState.value = newPhoneNumber
        }
    }
}
