/*
 * Hosts the app's Compose UI with its tab bar and keeps the call-screening role and
 * permission-based settings in step with the system. onCreate creates the SettingsDataStore before
 * anything reads it, registers the launcher for the role-request result, and then builds the tabs,
 * hiding the Whitelist tab while the whitelist is locked. onStart resets the block count each time
 * the activity becomes visible. onResume asks for the call-screening role when it is not held, and
 * turns off notifications or call blocking when their permissions are missing.
 */
package jp.garrilor.peace_caller

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import jp.garrilor.peace_caller.common.SettingsDataStore
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.ui.home.HomeViewModel
import jp.garrilor.peace_caller.ui.home.HomeViewModelFactory
import jp.garrilor.peace_caller.ui.setting.SettingsViewModel
import jp.garrilor.peace_caller.ui.setting.SettingsViewModelFactory
import jp.garrilor.peace_caller.ui.theme.PeaceCallerTheme
import kotlinx.coroutines.launch
import androidx.compose.material.icons.automirrored.outlined.List as OutlinedList

class MainActivity : ComponentActivity() {
    // Set while the role request dialog is shown, so the onResume that follows it does not ask again
    private var isCallScreeningIntentLaunched = false
    private lateinit var settingsDataStore: SettingsDataStore

    /**
     * The viewModels delegate is lazy, so this factory runs on first access. That access must come
     * after onCreate assigns settingsDataStore, or the lateinit read throws.
     */
    private val homeViewModel: HomeViewModel by viewModels {
        HomeViewModelFactory(application, settingsDataStore)
    }
    /**
     * registerForActivityResult must be called before the activity is started, so the launcher is
     * created in onCreate rather than on demand.
     */
    private lateinit var callScreeningActivityResultLauncher: ActivityResultLauncher<Intent>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsDataStore = SettingsDataStore(applicationContext)

        // Only RESULT_OK counts as the role being granted. A dismissed dialog or any other result
        // code records false.
        callScreeningActivityResultLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == RESULT_OK) {
                    homeViewModel.setIsDefaultCallScreening(true)
                } else {
                    homeViewModel.setIsDefaultCallScreening(false)
                }
            }

        setContent {
            val tabBarItems = listOf(
                TabBarItem(
                    title = "Home",
                    selectedIcon = Icons.Filled.Home,
                    unselectedIcon = Icons.Outlined.Home,
                ),
                TabBarItem(
                    title = "History",
                    selectedIcon = Icons.AutoMirrored.Filled.List,
                    unselectedIcon = Icons.AutoMirrored.Outlined.OutlinedList,
                ),
                TabBarItem(
                    title = "Whitelist",
                    selectedIcon = Icons.Filled.Check,
                    unselectedIcon = Icons.Outlined.Check,
                ),
                TabBarItem(
                    title = "Setting",
                    selectedIcon = Icons.Filled.Settings,
                    unselectedIcon = Icons.Outlined.Settings,
                ),
            )
            // collectAsState recomposes this block whenever either flow emits, so the tab set
            // changes as soon as the whitelist unlock state changes.
            val hidingStartDate by homeViewModel.unlockedBannerHidingStartDate.collectAsState()
            val whitelistEnabled by homeViewModel.unlockedWhitelistEnabled.collectAsState()
            // With the whitelist off, index 2 (Whitelist) is dropped, which leaves Home, History
            // and Setting in that order.
            val tabBarItemsFiltered = if (whitelistEnabled) {
                tabBarItems
            } else {
                listOf(tabBarItems[0], tabBarItems[1], tabBarItems[3])
            }
            val settingsViewModelFactory =
                SettingsViewModelFactory(settingsDataStore)
            val settingsViewModel: SettingsViewModel = viewModel(
                factory = settingsViewModelFactory
            )
            val snackbarHostState = remember { SnackbarHostState() }
            val coroutineScope = rememberCoroutineScope()
            val navController = rememberNavController()
            val isDarkTheme = isSystemInDarkTheme()
            PeaceCallerTheme(
                darkTheme = isDarkTheme,
                dynamicColor = false
            ) {
                // The single tabs are taken from the full tabBarItems, not the filtered list. This
                // keeps indices 0 to 3 valid even when the Whitelist tab is hidden; the filtered
                // list has only three entries, so index 3 would be out of range there.
                MainScreen(
                    tabBarItemsFiltered,
                    navController,
                    hidingStartDate,
                    snackbarHostState,
                    tabBarItems[0],
                    tabBarItems[3],
                    tabBarItems[1],
                    tabBarItems[2],
                    coroutineScope,
                    this@MainActivity,
                    settingsViewModel
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The reset is a suspend call, so it runs in lifecycleScope, which cancels it if the
        // activity is destroyed first.
        lifecycleScope.launch {
            settingsDataStore.resetBlockCount()
        }
    }

    override fun onResume() {
        super.onResume()
        checkAndRequestCallScreeningRole()
        lifecycleScope.launch {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions the
            // stored notification setting is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    settingsDataStore.setNotificationEnabled(false)
                }
            }
            // When READ_CONTACTS has been revoked, call blocking is switched off and the widget is
            // refreshed so it does not keep showing blocking as on.
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED) {
                settingsDataStore.setBlockIncomingCalls(false)
                Util.updateWidget(this@MainActivity)
            }
        }
    }

    /**
     * Returning from the role dialog fires onResume again. On that resume the flag is set, so the
     * call only clears the flag and does not ask again. For example, resume 1 launches the dialog
     * and sets the flag, resume 2 after the dialog closes clears it, and resume 3 checks the role
     * again.
     */
    private fun checkAndRequestCallScreeningRole() {
        if (!isCallScreeningIntentLaunched) {
            val roleManager = getSystemService(ROLE_SERVICE) as RoleManager
            if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                // The screen is marked as not the default before the dialog opens. The launcher's
                // callback then sets the final value once the user answers.
                homeViewModel.setIsDefaultCallScreening(false)
                val intent = roleManager.createRequestRoleIntent(
                    RoleManager.ROLE_CALL_SCREENING
                )
                callScreeningActivityResultLauncher.launch(intent)
                isCallScreeningIntentLaunched = true
            } else {
                homeViewModel.setIsDefaultCallScreening(true)
            }
        } else {
            isCallScreeningIntentLaunched = false
        }
    }
}
