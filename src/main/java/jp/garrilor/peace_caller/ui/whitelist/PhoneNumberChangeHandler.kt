/*
 * Accepts phone number edits only when they are made entirely of digits and drops any other input,
 * so the previous value stays.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

class PhoneNumberChangeHandler(private val phoneNumberState: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(newPhoneNumber: String) {
        // An empty string passes this check, so the field can still be cleared.
        if (newPhoneNumber.all { it.isDigit() }) {
            phoneNumberState.value = newPhoneNumber
        }
    }
}
