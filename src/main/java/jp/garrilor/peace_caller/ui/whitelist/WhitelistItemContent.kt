/*
 * Renders one whitelist row of a lazy list with its expand, edit and delete callbacks, followed by
 * a divider. All rows share the same dialog, form and expansion states, so selecting a row writes
 * into states that the dialogs and WhitelistDeleteAction read afterwards.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import jp.garrilor.peace_caller.db.entity.Whitelist

class WhitelistItemContent(
    private val items: List<Any?>,
    private val expandedItemId: MutableState<Int?>,
    private val selectIdState: MutableIntState,
    private val phoneNumberState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val showEditWhitelistDialogState: MutableState<Boolean>,
    private val showDeleteWhitelistDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a Whitelist, because any other value makes this cast throw.
        val whitelist = items[index] as Whitelist
        // Because expandedItemId holds a single id, only one row can show as expanded.
        val isExpanded = expandedItemId.value == whitelist.id
        // remember has no keys, so these callbacks keep the state objects captured in the first
        // composition, even if a later instance passes different ones.
        val onToggleExpand = remember { WhitelistExpandToggle(expandedItemId) }
        val onEditSelect = remember {
            WhitelistEditSelect(
                selectIdState = selectIdState,
                phoneNumberState = phoneNumberState,
                nameState = nameState,
                noteState = noteState,
                showEditWhitelistDialogState = showEditWhitelistDialogState,
            )
        }
        val onDeleteSelect = remember {
            WhitelistDeleteSelect(
                selectIdState = selectIdState,
                showDeleteWhitelistDialogState = showDeleteWhitelistDialogState,
            )
        }
        ExpandableListItem(
            whitelist,
            isExpanded,
            onToggleExpand,
            onEditSelect,
            onDeleteSelect,
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
