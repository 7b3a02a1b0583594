/*
 * Shows the whitelist as a list of rows with edit and delete buttons, plus a floating button that
 * opens an add dialog. When the view model's items are empty, a not-found message replaces the
 * list. All dialog flags, the selected row id and the form fields live in remembered state here.
 * They are handed to the handler factories as MutableState holders rather than values, so each
 * handler works on the same holders the dialogs display. ExpandableListItem only draws a row and
 * reports clicks back, so which row is expanded or selected stays owned by WhitelistScreen.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.db.entity.Whitelist
import jp.garrilor.peace_caller.ui.common.Dimens
import kotlinx.coroutines.CoroutineScope

@Composable
fun WhitelistScreen(snackbarHostState: SnackbarHostState, coroutineScope: CoroutineScope) {
    // viewModel() returns the same WhitelistViewModel instance across recompositions for the
    // current ViewModelStoreOwner, so the observed list is not rebuilt on every recomposition.
    val model: WhitelistViewModel = viewModel()
    // Each dialog flag is kept both as a MutableState object, which is passed to the handler
    // factories, and as a delegated var for the lambdas here. Both names point at one holder, so a
    // write through either one is seen by the other.
    val showAddWhitelistDialogState = remember { mutableStateOf(false) }
    var showAddWhitelistDialog by showAddWhitelistDialogState
    val showDeleteWhitelistDialogState = remember { mutableStateOf(false) }
    var showDeleteWhitelistDialog by showDeleteWhitelistDialogState
    val showEditWhitelistDialogState = remember { mutableStateOf(false) }
    var showEditWhitelistDialog by showEditWhitelistDialogState
    // -1 means no row has been picked yet. Edit and delete set it to the row's id before opening
    // their dialog, and nothing in this function resets it when a dialog closes, so it keeps the
    // last chosen id.
    val selectIdState = remember { mutableIntStateOf(-1) }
    var selectId by selectIdState
    // name, phoneNumber and note are one set of fields shared by the add and edit dialogs. Edit
    // fills them from the row, and closing the edit dialog clears them, so the add dialog opens
    // only with what was typed into it before.
    val name = remember { mutableStateOf("") }
    val phoneNumber = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Read here because a CompositionLocal can only be read during composition, while the handlers
    // that receive it run later from click callbacks.
    val context = LocalContext.current

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // observeAsState turns the LiveData into Compose state that starts as an empty list, so
        // the first frame shows the not-found message until the first value arrives.
        val itemsState by model.items.observeAsState(initial = emptyList())
        if (itemsState.isNotEmpty()) {
            // Holds the id of the single expanded row, or null when none is. It is remembered
            // inside the non-empty branch, so if the list empties and later fills again, the
            // expansion is forgotten.
            val expandedItemId = remember { mutableStateOf<Int?>(null) }
            LazyColumn() {
                // No key is given, so rows are tracked by position, while expansion follows
                // item.id. A click toggles the row: with row 3 expanded, clicking 3 gives null and
                // clicking 5 gives 5, so 3 collapses. Edit copies the row into the shared fields
                // before raising its flag, so the dialog opens filled in.
                items(itemsState) { item ->
                    ExpandableListItem(
                        item = item,
                        isExpanded = expandedItemId.value == item.id,
                        onItemClicked = { id ->
                            expandedItemId.value = if (expandedItemId.value == id) null else id
                        },
                        onEditClicked = { whitelist ->
                            selectId = whitelist.id
                            phoneNumber.value = whitelist.phoneNumber
                            name.value = whitelist.name
                            note.value = whitelist.note
                            showEditWhitelistDialog = true
                        },
                        onDeleteClicked = { whitelist ->
                            selectId = whitelist.id
                            showDeleteWhitelistDialog = true
                        }
                    )
                }
            }
        } else {
            Column(modifier = Modifier.padding(Dimens.paddingSmall)) {
                Text(stringResource(id = R.string.message_whitelist_not_found))
            }
        }
        // Drawn after the list inside the Box, so it sits on top of the list at the bottom-end
        // corner.
        FloatingActionButton(
            onClick = { showAddWhitelistDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(Dimens.paddingSmall)
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = stringResource(R.string.add_whitelist),
            )
        }

        // Cancel, back press and tapping outside only lower the flag; the text typed into the
        // fields is left as it is.
        if (showAddWhitelistDialog) {
            // The confirm handler is rebuilt from AddWhitelistLauncher on each recomposition of
            // the dialog with the current holders; it runs only when the register button is
            // tapped.
            AlertDialog(
                onDismissRequest = { showAddWhitelistDialog = false },
                confirmButton = {
                    Button(onClick = AddWhitelistLauncher(
                            coroutineScope = coroutineScope,
                            snackbarHostState = snackbarHostState,
                            context = context,
                            phoneNumberState = phoneNumber,
                            nameState = name,
                            noteState = note,
                            showAddWhitelistDialogState = showAddWhitelistDialogState
                    )) {
                        Text(stringResource(R.string.register))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showAddWhitelistDialog = false
                    }) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.add_whitelist)) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = name.value,
                            onValueChange = { name.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.name)) },
                            singleLine = true
                        )
                        // Phone input goes through PhoneNumberChangeHandler instead of a plain
                        // assignment, so the field shows whatever that handler stores into
                        // phoneNumber.
                        OutlinedTextField(
                            value = phoneNumber.value,
                            onValueChange = PhoneNumberChangeHandler(phoneNumber),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.phone_number)) },
                            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Phone),
                            singleLine = true
                        )
                        // Unlike name and phone, this field is not single-line, so the note can
                        // hold line breaks, which the expanded row shows as typed.
                        OutlinedTextField(
                            value = note.value,
                            onValueChange = { note.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.note)) }
                        )
                    }
                },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true
                )
            )
        }
        if (showEditWhitelistDialog) {
            // One dismiss handler serves cancel, back press and outside taps, so every way of
            // leaving without saving goes through WhitelistHideEditDialog with the same holders.
            val hideEditDialog = WhitelistHideEditDialog(
                showEditWhitelistDialogState = showEditWhitelistDialogState,
                nameState = name,
                phoneNumberState = phoneNumber,
                noteState = note
            )
            // Unlike the add handler, the update handler also gets selectIdState, which
            // onEditClicked set from the tapped row, so the save is tied to that row's id.
            AlertDialog(
                onDismissRequest = hideEditDialog,
                confirmButton = {
                    Button(onClick = UpdateWhitelistLauncher(
                            coroutineScope = coroutineScope,
                            snackbarHostState = snackbarHostState,
                            context = context,
                            phoneNumberState = phoneNumber,
                            selectIdState = selectIdState,
                            nameState = name,
                            noteState = note,
                            showEditWhitelistDialogState = showEditWhitelistDialogState
                    )) {
                        Text(stringResource(R.string.register))
                    }
                },
                dismissButton = {
                    TextButton(onClick = hideEditDialog) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.edit_whitelist)) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = name.value,
                            onValueChange = { name.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.name)) },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = phoneNumber.value,
                            onValueChange = PhoneNumberChangeHandler(phoneNumber),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.phone_number)) },
                            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Phone),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = note.value,
                            onValueChange = { note.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.note)) }
                        )
                    }
                },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true
                )
            )
        }
        // The delete handler gets no field holders, only the selected id and its own flag. The row
        // it acts on is the one whose id the delete button stored in selectId.
        if (showDeleteWhitelistDialog) {
            AlertDialog(
                onDismissRequest = { showDeleteWhitelistDialog = false },
                confirmButton = {
                    Button(onClick = WhitelistDeleteAction(
                            coroutineScope = coroutineScope,
                            context = context,
                            selectIdState = selectIdState,
                            showDeleteWhitelistDialogState = showDeleteWhitelistDialogState
                    )) {
                        Text(stringResource(R.string.delete))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDeleteWhitelistDialog = false
                    }) {
                        Text(stringResource(R.string.cancel))

                    }
                },
                title = { Text("ブロックリストの削除") },
                text = { Text("削除してよろしいですか？") },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true
                )
            )
        }
    }
}

/**
 * Draws one whitelist row: name and phone with icons, edit and delete buttons on the right, and
 * the note below when isExpanded is true. It keeps no state of its own; expansion, edit and delete
 * are reported through the callbacks as the item or its id.
 */
@Composable
fun ExpandableListItem(
    item: Whitelist,
    isExpanded: Boolean,
    onItemClicked: (Int) -> Unit,
    onEditClicked: (Whitelist) -> Unit,
    onDeleteClicked: (Whitelist) -> Unit,
) {
    val context = LocalContext.current
    // The whole column is clickable, including the note area, so tapping an expanded note
    // collapses it again. Taps on the edit and delete buttons are taken by those buttons and do
    // not toggle expansion.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Only items with a note can be expanded
                if (item.note.isNotEmpty()) {
                    onItemClicked(item.id)
                }
            }
            .padding(Dimens.paddingSmall),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the two icon buttons,
            // keeping the buttons at the right edge even for long names or numbers.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = stringResource(R.string.name),
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(Dimens.paddingSmall))
                    Text(
                        text = item.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.Phone,
                        contentDescription = stringResource(R.string.phone_number),
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(Dimens.paddingSmall))
                    Text(
                        text = item.phoneNumber,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp,
                    )
                }
            }
            IconButton(onClick = { onEditClicked(item) }) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = stringResource(R.string.edit),
                )
            }
            IconButton(onClick = { onDeleteClicked(item) }) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = stringResource(R.string.delete),
                )
            }
        }
        // A click here never expands an item with an empty note, so this block only shows a note
        // with text.
        if (isExpanded) {
            Row(
                modifier = Modifier
                    .padding(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(text = item.note)
            }
        }
    }
}
