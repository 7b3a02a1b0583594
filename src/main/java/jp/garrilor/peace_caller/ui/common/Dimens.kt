/*
 * Shared dp spacing steps, 8, 16 and 24, for layout padding.
 */
package jp.garrilor.peace_caller.ui.common

import androidx.compose.ui.unit.dp

/**
 * アプリ全体で共通の余白・パディング値
 */
object Dimens {
    val paddingSmall = 8.dp  // 小さな余白
    val paddingMedium = 16.dp // 中程度の余白（基本）
    val paddingLarge = 24.dp  // 大きな余白
}
