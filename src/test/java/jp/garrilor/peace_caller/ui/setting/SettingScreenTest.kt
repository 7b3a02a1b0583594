/*
 * Exercises the settings tab: rewarded ads unlock features or hide the banner, unlocked switches
 * store their settings, and the notification switch needs its permission. Ad buttons are found by
 * position among Button-role nodes. A reward is set on RewardedInterstitialAd.servedReward before
 * the click; with none set, the ad fails and an error dialog follows. banner() walks the
 * activity's views to tell whether a banner AdView is on screen.
 */
package jp.garrilor.peace_caller.ui.setting

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import jp.garrilor.peace_caller.MainActivity
import jp.garrilor.peace_caller.R
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.launchMain
import jp.garrilor.peace_caller.resetAppState
import jp.garrilor.peace_caller.text
import jp.garrilor.peace_caller.waitForText
import jp.garrilor.peace_caller.stored
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)

    /**
     * Indices count Button-role nodes in screen order, so the index of a given button can change
     * once a feature is unlocked.
     */
    private fun adButton(index: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index]
    /**
     * Depth-first: returns the view itself if it is an AdView, otherwise the first AdView found
     * among its children, or null.
     */
    private fun banner(view: View): AdView? =
        view as? AdView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { banner(group.getChildAt(it)) } }

    private fun openSettings(): MainActivity {
        val activity = launchMain()
        rule.onNodeWithText("Setting").performClick()
        return activity
    }

    @Before
    fun setUp() = resetAppState(context)

    @After
    fun tearDown() {
        // Cleared so that a reward set in one test is not served in the next.
        RewardedInterstitialAd.servedReward = null
    }

    @Test
    fun rewardUnlocksAFeatureAndNoAdShowsTheFailureDialog() {
        openSettings()
        adButton(0).performClick()
        rule.onNodeWithText(text(R.string.feature_unlock_dialog_message, text(R.string.label_send_notification))).assertExists()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        // No reward is set yet, so the ad fails and the notification switch stays absent.
        rule.waitForText(text(R.string.ad_failed_to_load))
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        rule.onNode(isToggleable()).assertDoesNotExist()

        RewardedInterstitialAd.servedReward = RewardItem(1, "unlock")
        adButton(0).performClick()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        // With a reward served, the OK path stores the unlock, after which the notification switch
        // appears.
        rule.waitUntil { stored(store.unlockedNotificationEnabled) }
        rule.onNode(isToggleable()).assertExists()

        // Whitelist (now the second button) and widget (the last)
        adButton(1).performClick()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        // Unlocking the whitelist adds its tab to the bar.
        rule.waitForText("Whitelist")
        adButton(2).performClick()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        rule.waitForText(text(R.string.unlocked))
    }

    @Test
    fun unlockedSwitchesStoreTheirSettingsAndDeniedNotificationsStayOff() {
        runBlocking {
            // All three features are unlocked before launch so that their switches show, in the
            // order notification, contacts, whitelist.
            store.setUnlockedNotificationEnabled(true)
            store.setUnlockedAllowContacts(true)
            store.setUnlockedWhitelistEnabled(true)
        }
        val activity = openSettings()
        val switches = rule.onAllNodes(isToggleable())
        switches[1].performClick()
        switches[2].performClick()
        // The contacts and whitelist switches store their settings at once, with no permission
        // asked.
        rule.waitUntil { stored(store.allowContacts) && stored(store.whitelistEnabled) }

        switches[0].performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForText(text(R.string.message_can_not_enable_notification))
        // A denied POST_NOTIFICATIONS leaves the setting off and shows the snackbar text.
        assertFalse(stored(store.notificationEnabled))

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switches[0].performClick()
        // Once the permission is granted, the same click stores the setting without a request.
        rule.waitUntil { stored(store.notificationEnabled) }
    }

    @Test
    fun bannerRewardHidesTheBannerForSevenDaysAndShowsTheEndDate() {
        val activity = openSettings()
        // No hiding date is stored yet, so the banner AdView is present.
        assertNotNull(banner(activity.window.decorView))
        // Formatting with an empty date leaves only the label's fixed text, used below as a
        // substring to find any end-date line.
        val limitPrefix = text(R.string.label_banner_ad_invisible_limit, "")
        assertEquals(0, rule.onAllNodesWithText(limitPrefix, substring = true).fetchSemanticsNodes().size)

        RewardedInterstitialAd.servedReward = RewardItem(1, "banner")
        adButton(3).performClick()
        rule.onNodeWithText(text(R.string.button_label_ok)).performClick()
        rule.waitUntil { stored(store.unlockedBannerHidingStartDate) != null }
        // The end date is computed as MainScreen computes it: the stored start date passed to
        // Util.getDateDaysLater with 7.
        val end = Util.dateFormat(Util.getDateDaysLater(stored(store.unlockedBannerHidingStartDate)!!, 7))
        rule.waitForText(text(R.string.label_banner_ad_invisible, 7) + "\n" + text(R.string.label_banner_ad_invisible_limit, end))
        // With the start date just stored, MainScreen's check hides the banner and the AdView
        // leaves the view tree.
        assertNull(banner(activity.window.decorView))
    }
}
