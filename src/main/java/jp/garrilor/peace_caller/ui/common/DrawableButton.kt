/*
 * Draws a Material 3 button whose only content is a drawable icon, fixed at 24 dp and tinted with
 * the theme's onPrimary color so it stands out against the button's primary fill.
 */
package jp.garrilor.peace_caller.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun DrawableButton(
    modifier: Modifier,
    @DrawableRes drawableResId: Int,
    onClick: () -> Unit
) {
    // The caller's modifier goes to the Button only, so the icon's size never changes with it.
    Button(
        onClick = onClick,
        modifier = modifier
    ) {
        Image(
            painter = painterResource(id = drawableResId),
            contentDescription = null, // アクセシビリティ用のテキスト
            modifier = Modifier.size(24.dp), // アイコンのサイズを指定
            colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onPrimary)
        )
    }
}
