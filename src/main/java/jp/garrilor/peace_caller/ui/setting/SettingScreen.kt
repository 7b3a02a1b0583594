/*
 * Renders a settings screen of five rows, each pairing a label with a control whose state comes
 * from SettingsViewModel. The screen keeps no state of its own: it collects the model's flows, and
 * every control only calls a model setter, so what is shown changes only once the model emits a
 * new value. Four rows show a RewardAdButton until their unlocked flag is true and then show their
 * real control. The banner row always keeps its button. The notification switch goes through a
 * runtime permission request on newer Android versions, and that request's result writes back to
 * the model and shows a snackbar if the permission is denied.
 */
package jp.garrilor.peace_caller.ui.setting

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.ui.common.Dimens
import jp.garrilor.peace_caller.ui.common.RewardAdButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date

@Composable
fun SettingScreen(
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    model: SettingsViewModel = viewModel()
) {
    // collectAsState subscribes to each model flow, so each emission recomposes the screen; a
    // setter call is reflected only through this path, not through local state.
    val notificationEnabled by model.notificationEnabled.collectAsState()
    val allowContacts by model.allowContacts.collectAsState()
    val whitelistEnabled by model.whitelistEnabled.collectAsState()
    val unlockedNotificationEnabled by model.unlockedNotificationEnabled.collectAsState()
    val unlockedAllowContacts by model.unlockedAllowContacts.collectAsState()
    val unlockedWhitelistEnabled by model.unlockedWhitelistEnabled.collectAsState()
    val unlockedBannerHidingStartDate by model.unlockedBannerHidingStartDate.collectAsState()
    val unlockedWidgetSwitch by model.unlockedWidgetSwitch.collectAsState()

    // Captured here because the permission check and the getString calls inside the launcher
    // callback and coroutine run outside composition, where stringResource cannot be used.
    val context = LocalContext.current

    // 通知許可を要求
    val requestPostNotificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The flag becomes true only after the system reports the permission as granted, never
            // at the moment of the tap.
            model.setNotificationEnabled(true)
        } else {
            // The Switch is bound to notificationEnabled, so a denied request leaves it off
            // because false is written explicitly here.
            model.setNotificationEnabled(false)
            coroutineScope.launch {
                // Any snackbar already showing is dismissed first, so this message is not queued
                // behind it; showSnackbar suspends until the snackbar is dismissed or its action
                // is pressed.
                snackbarHostState.currentSnackbarData?.dismiss()
                when (
                    snackbarHostState.showSnackbar(
                        message = context.getString(R.string.message_can_not_enable_notification),
                        actionLabel = context.getString(R.string.button_label_ok)
                    )
                ) {
                    // Both outcomes are ignored; the when only waits for the snackbar to close.
                    SnackbarResult.Dismissed -> {}
                    SnackbarResult.ActionPerformed -> {}
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Dimens.paddingSmall),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the label whatever width the control leaves, and long labels are
            // cut after two lines with an ellipsis.
            Text(
                text = stringResource(R.string.label_send_notification),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Until the unlocked flag is true, the row shows the button instead of the Switch;
            // nothing on this screen sets the flag back to false.
            if (!unlockedNotificationEnabled) {
                RewardAdButton(stringResource(R.string.label_send_notification)) {
                    model.setUnlockedNotificationEnabled(true)
                }
            } else {
                // checked comes from the model and onCheckedChange only asks the model to change,
                // so the Switch moves only when the flow emits.
                Switch(
                    modifier = Modifier.padding(start = Dimens.paddingMedium),
                    checked = notificationEnabled,
                    onCheckedChange = {
                        if (it) {
                            // The POST_NOTIFICATIONS runtime permission exists only from API 33
                            // (TIRAMISU); below that no request is made, and the else branch
                            // enables notifications directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // If the permission is already granted, the launcher is skipped,
                                // so no system dialog appears.
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    // 許可されていなかったら許可を要求
                                    requestPostNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // 許可されていたらそのまま通知を承認
                                    model.setNotificationEnabled(true)
                                }
                            } else {
                                model.setNotificationEnabled(true)
                            }
                        } else {
                            // Turning notifications off needs no permission check, and the granted
                            // permission is left as it is.
                            model.setNotificationEnabled(false)
                        }
                    }
                )
            }
        }
        Row(
            modifier = Modifier.padding(top = Dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.label_pass_contacts_tel),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Uses the same gating as the notification row, but the Switch writes its new value
            // straight to the model with no permission step.
            if (!unlockedAllowContacts) {
                RewardAdButton(stringResource(R.string.label_pass_contacts_tel)) {
                    model.setUnlockedAllowContacts(true)
                }
            } else {
                Switch(
                    modifier = Modifier.padding(start = Dimens.paddingMedium),
                    checked = allowContacts,
                    onCheckedChange = {
                        model.setAllowContacts(it)
                    }
                )
            }
        }

        Row(
            modifier = Modifier.padding(top = Dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.label_whitelist_enabled),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Uses the same gating and direct write as the contacts row, applied to the whitelist
            // flag.
            if (!unlockedWhitelistEnabled) {
                RewardAdButton(stringResource(R.string.label_whitelist_enabled)) {
                    model.setUnlockedWhitelistEnabled(true)
                }
            } else {
                Switch(
                    modifier = Modifier.padding(start = Dimens.paddingMedium),
                    checked = whitelistEnabled,
                    onCheckedChange = {
                        model.setWhitelistEnabled(it)
                    }
                )
            }
        }

        Row(
            modifier = Modifier.padding(top = Dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // When a start date D exists, a second line is appended with the limit label formatted
            // from Util.getDateDaysLater(D, 7). Because maxLines is 2, the base label must fit on
            // one line or the limit line is cut off. The literal 7 here must match the 7 passed as
            // the label argument, or the text and the limit will disagree.
            Text(
                text = stringResource(R.string.label_banner_ad_invisible, 7) + (unlockedBannerHidingStartDate?.let {
                    "\n${
                        stringResource(
                            R.string.label_banner_ad_invisible_limit, Util.dateFormat(
                                Util.getDateDaysLater(
                                    it,
                                    7
                                )
                            )
                        )
                    }"
                } ?: ""),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // This row has no gating, so the button is always shown. Each callback overwrites the
            // start date with the current time, so using it again restarts the period from now
            // instead of extending it.
            RewardAdButton(stringResource(R.string.label_banner_ad_invisible, 7)) {
                model.setUnlockedBannerHidingStartDate(Date())
            }
        }

        Row(
            modifier = Modifier.padding(top = Dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.label_widget_switch),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Once unlocked, this row shows only a static text and no toggle, so the unlock itself
            // is the only setting made here.
            if (!unlockedWidgetSwitch) {
                RewardAdButton(stringResource(R.string.label_widget_switch)) {
                    model.setUnlockedWidgetSwitch(true)
                }
            } else {
                Text(
                    text = stringResource(R.string.unlocked),
                    lineHeight = 40.sp,
                    modifier = Modifier.padding(end = Dimens.paddingSmall),
                )
            }
        }
    }
}
