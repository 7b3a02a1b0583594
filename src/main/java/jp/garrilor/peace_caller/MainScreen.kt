/*
 * Lays out the app's frame and its tab navigation. MainScreen builds a Scaffold whose bottom bar
 * stacks an optional banner ad above TabView, and whose body is a NavHost with one route per tab,
 * keyed by the tab's title. TabView reads the current route from the same NavHostController that
 * NavHost drives, so a tap navigates and the resulting back stack change moves the selection
 * highlight. Whether the banner appears is worked out from hidingStartDate on each recomposition,
 * so a caller that passes a new date hides or restores it.
 */
package jp.garrilor.peace_caller

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.Date
import jp.garrilor.peace_caller.common.Util
import jp.garrilor.peace_caller.ui.history.HistoryScreen
import jp.garrilor.peace_caller.ui.home.HomeScreen
import jp.garrilor.peace_caller.ui.home.HomeViewModel
import jp.garrilor.peace_caller.ui.setting.SettingScreen
import jp.garrilor.peace_caller.ui.setting.SettingsViewModel
import jp.garrilor.peace_caller.ui.whitelist.WhitelistScreen
import kotlinx.coroutines.CoroutineScope

/**
 * The app's frame: the current tab's screen, the snackbar host, the banner ad and the tab bar.
 * Each tab's title is its navigation route.
 */
@Composable
fun MainScreen(
    tabBarItems: List<TabBarItem>,
    navController: NavHostController,
    hidingStartDate: Date?,
    snackbarHostState: SnackbarHostState,
    homeTab: TabBarItem,
    settingTab: TabBarItem,
    historyTab: TabBarItem,
    whitelistTab: TabBarItem,
    coroutineScope: CoroutineScope,
    activity: MainActivity,
    settingsViewModel: SettingsViewModel,
) {
    // The banner stays hidden for 7 days from the last banner-hiding reward.
    val showBanner = hidingStartDate == null || !Date().before(Util.getDateDaysLater(hidingStartDate, 7))
    // The bottom bar's Column puts the banner directly above the tab bar, and innerPadding keeps
    // the NavHost content clear of both.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            Column {
                // When showBanner turns false the AndroidView leaves composition and its AdView is
                // dropped; when it turns true again the factory runs anew and loads a fresh ad.
                if (showBanner) {
                    AndroidView(
                        modifier = Modifier.fillMaxWidth(),
                        factory = { context ->
                            AdView(context).apply {
                                setAdSize(AdSize.BANNER)
                                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                                loadAd(AdRequest.Builder().build())
                            }
                        }
                    )
                }
                TabView(tabBarItems, navController, homeTab)
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = homeTab.title,
            modifier = Modifier.padding(innerPadding)
        ) {
            // All four routes are registered whatever tabBarItems holds, so which tabs the bar
            // offers is decided only by the caller's list.
            composable(homeTab.title) {
                // The activity's own HomeViewModel, made by its factory, not a new default one
                val homeViewModel: HomeViewModel = viewModel(viewModelStoreOwner = activity)
                HomeScreen(snackbarHostState, coroutineScope, homeViewModel)
            }
            composable(historyTab.title) {
                HistoryScreen(historyTab)
            }
            composable(whitelistTab.title) {
                WhitelistScreen(snackbarHostState, coroutineScope)
            }
            composable(settingTab.title) {
                SettingScreen(snackbarHostState, coroutineScope, settingsViewModel)
            }
        }
    }
}

@Composable
fun TabView(tabBarItems: List<TabBarItem>, navController: NavHostController, homeTab: TabBarItem) {
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the NavHost has produced a back stack entry the route is null, so the home tab counts
    // as selected on the first frame.
    val currentRoute = backStackEntry?.destination?.route ?: homeTab.title
    NavigationBar {
        tabBarItems.forEach { item ->
            val selected = currentRoute == item.title
            NavigationBarItem(
                selected = selected,
                onClick = {
                    navController.navigate(item.title) {
                        // popUpTo keeps home itself and drops everything above it, so Back from
                        // any tab lands on home: Home then History then Setting leaves the stack
                        // as Home, Setting. launchSingleTop stops a tap on the current tab from
                        // stacking a second copy of it.
                        popUpTo(homeTab.title)
                        launchSingleTop = true
                    }
                },
                icon = {
                    Icon(
                        if (selected) item.selectedIcon else item.unselectedIcon,
                        contentDescription = item.title
                    )
                },
                label = { Text(item.title) }
            )
        }
    }
}
