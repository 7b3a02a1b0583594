/*
 * Shows the call-action history as a scrolling list, or a "not found" message when there are no
 * entries. HistoryScreen observes the view model's LiveData and holds which single row is
 * expanded. ExpandableListItem draws one CallAction and reports taps back through a callback with
 * the item's id. HistoryScreen toggles that id, so tapping a row opens it and closes any other. An
 * expanded row offers copying the phone number or searching for it on the web.
 */
package jp.garrilor.peace_caller.ui.history

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.TabBarItem
import jp.garrilor.peace_caller.common.CallActionType
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.db.entity.CallAction
import jp.garrilor.peace_caller.ui.common.Dimens

@Composable
fun HistoryScreen(tabBarItem: TabBarItem) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions reuse the same HistoryViewModel rather than creating a new one.
    val viewModel: HistoryViewModel = viewModel()
    // The initial empty list means the first composition shows the empty-state message until the
    // LiveData emits.
    val items by viewModel.items.observeAsState(initial = emptyList())

    if (items.isNotEmpty()) {
        // At most one row is expanded at a time because this holds a single id. It is remembered
        // inside this branch, so if the list becomes empty the selection is forgotten.
        val expandedItemId = remember { mutableStateOf<Int?>(null) }

        LazyColumn {
            // A divider follows every row, including the last one.
            items(items) { item ->
                ExpandableListItem(
                    item = item,
                    isExpanded = expandedItemId.value == item.id,
                    onItemClicked = { clickedItemId ->
                        // Clicking the already expanded item collapses it
                        expandedItemId.value = if (expandedItemId.value == clickedItemId) {
                            null
                        } else {
                            // Tapping a different row replaces the id, which collapses the
                            // previous row. For example, with 3 expanded, tapping 5 sets 5, and
                            // tapping 5 again sets null.
                            clickedItemId
                        }
                    }
                )
                HorizontalDivider(
                    thickness = 1.dp, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(Dimens.paddingSmall),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = stringResource(id = R.string.message_history_not_found))
        }
    }
}

@Composable
fun ExpandableListItem(
    item: CallAction, isExpanded: Boolean, onItemClicked: (Int) -> Unit
) {
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // The click handler sits before padding, so the padded area is also tappable. The row only
    // reports its id; it never decides its own expansion.
    Column(modifier = Modifier
        .fillMaxWidth()
        .clickable { onItemClicked(item.id) }
        .padding(Dimens.paddingSmall),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.padding(top = Dimens.paddingSmall),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Blocked calls are marked twice, with red number text and the tinted block icon
            // below.
            Text(
                text = item.phoneNumber,
                color = if (item.action == CallActionType.BLOCKED) Color.Red else MaterialTheme.colorScheme.onSurface,
                fontSize = 25.sp,
            )
            // The icon is decorative, so it has no content description.
            if (item.action == CallActionType.BLOCKED) {
                Spacer(Modifier.width(Dimens.paddingSmall))
                Image(
                    painter = painterResource(id = R.drawable.ic_block),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(Color.Red)
                )
            }
        }
        val dateText = Util.dateFormat(item.actionTimestamp)
        Text(
            text = dateText,
            modifier = Modifier.padding(top = Dimens.paddingSmall),
        )
        // The action buttons are composed only while this row is the expanded one.
        if(isExpanded) {
            // Copy puts the raw number on the clipboard. Search passes the number through
            // Uri.encode so characters such as "+" survive in the query, then opens it with
            // ACTION_VIEW through the composition's context.
            Row(
                modifier = Modifier.padding(Dimens.paddingSmall),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Button（電話番号コピー）
                Button(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(item.phoneNumber))
                    }
                ) { Text(text = "電話番号コピー") }
                // Button（インターネット検索）
                Button(
                    onClick = {
                        val uri = Uri.parse("https://www.google.com/search?q=${Uri.encode(item.phoneNumber)}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    },
                    modifier = Modifier.padding(start = Dimens.paddingSmall)
                ) { Text(text = "インターネット検索") }
            }
        }
    }
}
