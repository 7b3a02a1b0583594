/*
 * Validates dialog input held in Compose state and saves it as a new whitelist entry. Invoking the
 * launcher starts a coroutine that rejects an empty phone number and then asks the whitelist DAO
 * whether the number is already stored. In either of those cases it shows a snackbar and stops.
 * Otherwise it inserts a timestamped entry, clears the three input states and hides the add
 * dialog. The same state objects are filled by the change handlers and read by the dialog.
 */
package jp.garrilor.peace_caller.ui.whitelist

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.Date
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.db.DatabaseClient
import jp.garrilor.peace_caller.db.entity.Whitelist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly as a no-argument click callback.
 */
class AddWhitelistLauncher(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val phoneNumberState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val showAddWhitelistDialogState: MutableState<Boolean>
) :
    () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            if (phoneNumberState.value.isEmpty()) {
                // Dismissing any visible snackbar first lets this message appear at once instead
                // of waiting in the host's queue.
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    context.getString(R.string.phone_number_is_required_validate_message),
                    context.getString(R.string.button_label_ok)
                )
                return@launch
            }

            val isPhoneNumberExists = DatabaseClient
                .getInstance(context)
                .whitelistDao()
                .isPhoneNumberExists(phoneNumberState.value)

            if (isPhoneNumberExists) {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    context.getString(R.string.message_already_registered_in_the_whitelist),
                    context.getString(R.string.button_label_ok)
                )
                return@launch
            }
            // The id is left to its default so the database assigns it
            val whitelist = Whitelist(
                phoneNumber = phoneNumberState.value,
                name = nameState.value,
                note = noteState.value,
                timestamp = Date()
            )
            // The inputs are cleared only after the insert returns, so an insert that throws
            // leaves the dialog open with the typed values intact.
            DatabaseClient.getInstance(context).whitelistDao().insertAll(whitelist)
            nameState.value = ""
            phoneNumberState.value = ""
            noteState.value = ""
            showAddWhitelistDialogState.value = false
        }
    }
}
