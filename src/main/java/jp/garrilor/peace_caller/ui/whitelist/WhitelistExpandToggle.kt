/*
 * Keeps at most one row expanded by storing a single id, or null when none is expanded.
 */
package jp.garrilor.peace_caller.ui.whitelist

import androidx.compose.runtime.MutableState

/**
 * 展開トグル
 */
internal class WhitelistExpandToggle(
    private val expandedItemId: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(whitelistId: Int) {
        // For example, with row 3 expanded, tapping 3 collapses it, while tapping 5 expands 5 and
        // collapses 3.
        expandedItemId.value = if (expandedItemId.value == whitelistId) {
            null
        } else {
            whitelistId
        }
    }
}
