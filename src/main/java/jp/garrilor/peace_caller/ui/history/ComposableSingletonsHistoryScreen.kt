/*
 * Holds two icon lambdas with a RowScope receiver, so they can be passed as content to row-based
 * slots such as a button's content. Each one loads its drawable and tints it with the theme's
 * onPrimary color.
 */
package jp.garrilor.peace_caller.ui.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import jp.garrilor.peace_caller.R

internal object ComposableSingletonsHistoryScreen {
  /**
   * Because this is a property of an object, the same lambda instance is handed out on every use.
   */
  val copyIcon: @Composable RowScope.() -> Unit = {
    val painter = painterResource(id = R.drawable.ic_copy)
    Image(painter = painter,
        contentDescription = null, // アクセシビリティ用のテキスト
        colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onPrimary))
  }
  val internetSearchIcon: @Composable RowScope.() -> Unit = {
    val painter = painterResource(id = R.drawable.ic_google_chrome)
    Image(painter = painter,
        contentDescription = null, // アクセシビリティ用のテキスト
        colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onPrimary))
  }
}
