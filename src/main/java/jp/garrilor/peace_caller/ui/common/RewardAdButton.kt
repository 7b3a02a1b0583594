/*
 * Shows an ad icon button that, once the user confirms in a dialog naming the feature, calls
 * Util.loadRewardedInterstitialAd and passes onRewardEarned through to it. Three remembered flags
 * decide which dialog is on screen: the confirm dialog, then a spinner while loading, then either
 * nothing or a load-failure notice.
 */
package jp.garrilor.peace_caller.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.google.android.gms.ads.rewarded.RewardItem

import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.Util

@Composable
fun RewardAdButton(featureName: String, onRewardEarned: (RewardItem) -> Unit) {
    // Each flag lasts only while this composable stays in composition, and flipping one recomposes
    // to show or hide its dialog.
    var showDialog by remember { mutableStateOf(false) }
    var showLoadingDialog by remember { mutableStateOf(false) }
    var showAdFailedToLoadDialog by remember { mutableStateOf(false) }
    // This scope is tied to the composition and is handed to the ad loader, so coroutines launched
    // in it are cancelled when the button leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    DrawableButton(
        modifier = Modifier.padding(start = 10.dp),
        drawableResId = R.drawable.ic_ad,
        onClick = { showDialog = true }
    )

    // ダイアログ
    if (showDialog) {
        // Confirming clears showDialog before setting the loading flag, so only one dialog is
        // shown at a time.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { },
            text = {
                Text(text = stringResource(R.string.feature_unlock_dialog_message, featureName))
            },
            confirmButton = {
                Button(
                    onClick = {
                        showDialog = false
                        showLoadingDialog = true
                        Util.loadRewardedInterstitialAd(
                            context,
                            scope,
                            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                            { showLoadingDialog = false },
                            {
                                // Both loader callbacks clear the spinner first because it cannot
                                // close itself, and only this one raises the failure dialog.
                                showLoadingDialog = false
                                showAdFailedToLoadDialog = true
                            },
                            onRewardEarned
                        )
                    }
                ) {
                    Text(stringResource(R.string.button_label_ok))
                }
            },
            dismissButton = {
                Button(onClick = { showDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // 広告読み込み失敗ダイアログ
    if (showAdFailedToLoadDialog) {
        AlertDialog(
            onDismissRequest = { showAdFailedToLoadDialog = false },
            title = { },
            text = { Text(stringResource(R.string.ad_failed_to_load)) },
            confirmButton = {
                Button(onClick = { showAdFailedToLoadDialog = false }) { Text(stringResource(R.string.button_label_ok)) }
            }
        )
    }

    // ローディングダイアログ
    if (showLoadingDialog) {
        // Ignoring dismiss requests keeps the spinner up until a loader callback clears
        // showLoadingDialog.
        Dialog(onDismissRequest = { /* ダイアログは閉じられない */ }) {
            CircularProgressIndicator()
        }
    }
}
