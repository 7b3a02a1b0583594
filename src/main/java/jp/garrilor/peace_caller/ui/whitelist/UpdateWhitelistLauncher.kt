/*
 * Validates edits to the whitelist entry whose id is held in selectIdState and saves them. On
 * invocation a coroutine rejects an empty phone number. It then checks for a duplicate, passing
 * the selected id along with the number so the entry being edited is not counted against itself.
 * When both checks pass, it rebuilds the entry with the same id and a fresh timestamp, updates it
 * through the DAO, clears the inputs and closes the edit dialog.
 */
package jp.garrilor.peace_caller.ui.whitelist

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Date
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.Whitelist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UpdateWhitelistLauncher(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val phoneNumberState: MutableState<String>,
    private val selectIdState: MutableIntState,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val showEditWhitelistDialogState: MutableState<Boolean>
) :
    () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            if (phoneNumberState.value.isEmpty()) {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    context.getString(R.string.phone_number_is_required_validate_message),
                    context.getString(R.string.button_label_ok)
                )
                return@launch
            }
            // For example, editing entry 5 while keeping its own number should pass, while a
            // number already stored on another entry is reported as registered.
            val isPhoneNumberExists = DatabaseClient
                .getInstance(context)
                .whitelistDao()
                .isPhoneNumberExistsExcludingId(
                    phoneNumberState.value, selectIdState.intValue
                )
            if (isPhoneNumberExists) {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    context.getString(R.string.message_already_registered_in_the_whitelist),
                    context.getString(R.string.button_label_ok)
                )
                return@launch
            }
            // These arguments are positional, so they must follow the constructor order: id, phone
            // number, name, note, timestamp. Reusing the selected id is what makes update target
            // the existing row.
            val whitelist = Whitelist(
                selectIdState.intValue,
                phoneNumberState.value,
                nameState.value,
                noteState.value,
                Date()
            )
            DatabaseClient.getInstance(context)
                .whitelistDao()
                .update(
                    whitelist
                )
            // Clearing runs only after the update returns, so a failure leaves the edit dialog
            // open with the user's values.
            nameState.value = ""
            phoneNumberState.value = ""
            noteState.value = ""
            showEditWhitelistDialogState.value = false
        }
    }
}
