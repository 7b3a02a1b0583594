/*
 * Renders the home screen: a switch that turns incoming-call blocking on or off, a warning shown
 * while the app is not the default call screening app, and a scrollable column of cards with
 * blocking statistics. State comes from HomeViewModel through StateFlows (collectAsState) and
 * LiveData (observeAsState), and user changes go back through its setter methods. Turning the
 * switch on first requires READ_CONTACTS; once that is granted, a confirmation dialog appears
 * unless the user has chosen not to see it again. Blocking is then enabled either by the dialog's
 * OK button or directly when the dialog is suppressed. BlockedCallsSummary lays out SummaryCard
 * rows and skips any card whose data is null.
 */
package jp.garrilor.peace_caller.ui.home

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.db.data.CallActionSummary
import jp.garrilor.peace_caller.db.entity.CallAction
import jp.garrilor.peace_caller.ui.common.Dimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    homeViewModel: HomeViewModel = viewModel(),
) {
    // Dialog visibility is local UI state held with remember, so it survives recomposition but is
    // not saved if the activity is recreated.
    var showBlockIncomingCallsConfirm by remember { mutableStateOf(false) }

    val dontShowAgain by homeViewModel.dontShowAgainBlockIncommingCallConfirm.collectAsState()
    val blockIncomingCalls by homeViewModel.blockIncomingCalls.collectAsState()

    val isDefaultScreening by homeViewModel.isDefaultCallScreening.collectAsState()

    // The initial value 0 is shown until the LiveData emits, so the count cards render immediately
    // with zero.
    val totalBlockCount by homeViewModel.totalBlockCount.observeAsState(0)
    val totalBlockCountSinceDate by homeViewModel.totalBlockCountSinceDate.observeAsState(0)
    // No initial value is given, so this stays null until the first emission, and
    // BlockedCallsSummary hides its card meanwhile.
    val recentryBlock by homeViewModel.recentryBlock.observeAsState()
    val mostFrequencyBlockedPhone by homeViewModel.mostFrequencyBlocked.observeAsState()

    val context = LocalContext.current
    // The callback runs after the system permission prompt closes. Denial forces blocking off and
    // shows a snackbar; a grant continues exactly as the switch handler does when the permission
    // is already held.
    val launcher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (!isGranted) {
                // Keeps the stored setting off, since blocking cannot proceed without contact
                // access.
                homeViewModel.setBlockIncomingCalls(false)

                coroutineScope.launch {
                    // Dismisses any visible snackbar first, so repeated denials replace the
                    // message instead of queueing behind it.
                    snackbarHostState.currentSnackbarData?.dismiss()
                    snackbarHostState.showSnackbar(
                        context.getString(R.string.message_can_not_enable_contact),
                        "OK"
                    )
                }
            } else {
                // Same branching as the switch handler: confirm first unless the user ticked
                // "don't show again".
                if (!dontShowAgain) {
                    showBlockIncomingCallsConfirm = true
                } else {
                    homeViewModel.setBlockIncomingCalls(true)
                }
            }

            // Runs after both branches so the home screen widget redraws with the current setting.
            Util.updateWidget(context)
        }

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(10.dp)
    )
    {
        Row(modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.label_block_call))
            // The switch shows only blockIncomingCalls from the view model, so toggling it on
            // changes nothing visible until setBlockIncomingCalls(true) is reached. That happens
            // via the dialog, the suppressed-dialog path or the permission callback.
            Switch(
                checked = blockIncomingCalls,
                onCheckedChange = {
                    if (it) {
                        // 電話帳読み込みパーミッションのチェック
                        if (ContextCompat.checkSelfPermission(
                                context,
                                android.Manifest.permission.READ_CONTACTS
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            if (!dontShowAgain) {
                                showBlockIncomingCallsConfirm = true
                            } else {
                                homeViewModel.setBlockIncomingCalls(true)
                            }
                        } else {
                            // Without the permission, the request is launched and the flow
                            // continues in the launcher callback above.
                            launcher.launch(android.Manifest.permission.READ_CONTACTS)
                        }
                    } else {
                        // Turning blocking off needs neither the permission nor a confirmation.
                        homeViewModel.setBlockIncomingCalls(false)
                    }
                },
                modifier = Modifier
                    .scale(1.5f)
                    .padding(end = 15.dp)
                    .padding(start = 20.dp)
            )
        }

        // The warning stays on screen for as long as the app is not the default call screening
        // app.
        if (!isDefaultScreening) {
            Row(modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp)) {
                // The padding before border acts as an outer margin, and the padding after it is
                // the inner space between the border and the text.
                Text(stringResource(R.string.message_require_default_call_screening),
                    Modifier
                        .padding(Dimens.paddingSmall)
                        .border(
                            BorderStroke(1.dp, MaterialTheme.colorScheme.onBackground),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(10.dp),
                    style = TextStyle(
                        color = Color.Red,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    ))
            }
        }
        // Null counts are passed as 0, so the first two cards always show a number.
        BlockedCallsSummary(
            totalBlockCount ?: 0,
            totalBlockCountSinceDate ?: 0,
            recentryBlock,
            mostFrequencyBlockedPhone
        )
    }
    // The dialog is declared outside the Column, so it overlays the whole screen whenever the flag
    // is true.
    if (showBlockIncomingCallsConfirm) {
        // Dismissing by tapping outside, pressing back or choosing Cancel only hides the dialog
        // and leaves blocking off; only OK calls setBlockIncomingCalls(true).
        AlertDialog(
            title = {
                Text(stringResource(R.string.label_block_call))
            },
            text = {
                Column {
                    Text(stringResource(R.string.block_incomming_call_confirm_dialog_message))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox writes straight to the view model, so the "don't show
                        // again" choice takes effect even if the user then presses Cancel.
                        Checkbox(
                            checked = dontShowAgain,
                            onCheckedChange = { homeViewModel.setDontShowAgainBlockIncommingCallConfirm(it) },
                        )
                        Text(
                            stringResource(R.string.dont_show_again_label)
                        )
                    }
                }
            },
            onDismissRequest = {
                showBlockIncomingCallsConfirm = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        showBlockIncomingCallsConfirm = false
                        homeViewModel.setBlockIncomingCalls(true)
                    },
                ) {
                    Text(stringResource(R.string.button_label_ok))
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showBlockIncomingCallsConfirm = false
                    },
                ) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

/**
 * Always shows the two count cards. The most recent block and the most frequently blocked number
 * are added only when their values are non-null. The column scrolls vertically so that all cards
 * stay reachable on short screens.
 */
@Composable
fun BlockedCallsSummary(totalBlockCount: Int, totalBlockCountSinceDate: Int, recentryBlock: CallAction?, mostFrequencyBlocked: CallActionSummary?) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(Dimens.paddingMedium)
    ) {
        // R.string.times formats the count, for example totalBlockCount 5 becomes the localized
        // form of "5 times".
        SummaryCard(
            title = stringResource(R.string.summary_label_total_block_count),
            content = stringResource(R.string.times, totalBlockCount),
            iconResId = R.drawable.ic_block
        )
        // Shows the count held in totalBlockCountSinceDate; the label resource refers to a 30-day
        // window.
        SummaryCard(
            title =stringResource(R.string.summary_label_total_block_count_since30),
            content = stringResource(R.string.times, totalBlockCountSinceDate),
            iconResId = R.drawable.ic_block
        )
        // The card shows the phone number on one line and the action timestamp, formatted by
        // Util.dateFormat, on the next.
        if (recentryBlock != null) {
            SummaryCard(
                title = stringResource(R.string.summary_label_recentry_block_calls),
                content = recentryBlock.phoneNumber + "\n" + Util.dateFormat(recentryBlock.actionTimestamp),
                iconResId = R.drawable.ic_block
            )
        }
        // The card shows the phone number and its totalCount, formatted with the same times string
        // as the cards above.
        if (mostFrequencyBlocked != null) {
            SummaryCard(
                title =stringResource(R.string.summary_label_most_frequency_blocked_number),
                content = mostFrequencyBlocked.phoneNumber + "\n" + stringResource(R.string.times, mostFrequencyBlocked.totalCount),
                iconResId = R.drawable.ic_block
            )
        }
    }
}

/**
 * A single statistics row: a tinted icon on the left with a bold title above the content text.
 */
@Composable
fun SummaryCard(title: String, content: String, iconResId: Int) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Dimens.paddingSmall),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)

    ) {
        Row(
            modifier = Modifier.padding(Dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title doubles as the icon's content description, so screen readers announce what
            // the card measures. The tint uses onBackground so the icon follows the theme colour.
            Image(
                painter = painterResource(id = iconResId),
                contentDescription = title,
                modifier = Modifier
                    .size(40.dp)
                    .padding(Dimens.paddingSmall),
                colorFilter = ColorFilter.tint(
                    MaterialTheme.colorScheme.onBackground
                )
            )
            // Fixed gap between the icon and the text column, matching the small padding used
            // elsewhere.
            Spacer(Modifier.width(Dimens.paddingSmall))
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                Text(content)
            }
        }
    }
}
