/*
 * Holds one tab's title, selected and unselected icons, and optional badge count.
 */
package jp.garrilor.peace_caller

import androidx.compose.ui.graphics.vector.ImageVector

data class TabBarItem(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val badgeAmount: Int? = null,
)
