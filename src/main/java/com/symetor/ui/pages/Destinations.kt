/*
 * Maps each route of the app's navigation graph to the screen it shows, with every destination an
 * extension on AnimatedContentScope. Most destinations just hand the NavHostController to their
 * page. The topic and vod library destinations pass the current back stack entry to builders that
 * return composable functions. The vod destination reads its arguments from a single query string
 * argument. Home hosts a two-tab bottom bar whose chosen tab is saved state.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.symetor.agent.VodQuery
import com.symetor.config.argsToMap
import com.symetor.ui.clips.HomeSearchInputPage
import compose.icons.TablerIcons
import compose.icons.tablericons.Home
import compose.icons.tablericons.User

// The destinations of AppLayout's NavHost. NavHost provides each destination's back stack entry as
// its LocalViewModelStoreOwner, which is where the route arguments are read from.

@Composable
private fun backStackEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * Closing the splash only sets the caller's showSplash flag to false; what shows next is up to
 * whoever reads it.
 */
@Composable
fun AnimatedContentScope.splashDestination(showSplash: MutableState<Boolean>) {
    SplashScreen(onClose = { showSplash.value = false })
}

@Composable
fun AnimatedContentScope.homeDestination(sharedScope: SharedTransitionScope) {
    // Saveable, so the chosen tab survives configuration changes and coming back to this entry
    // from another route.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Only the bottom inset of the scaffold padding is applied, so the content sits above the
    // navigation bar while its top edge is left as is.
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = { Icon(TablerIcons.Home, contentDescription = null) }, label = { Text("首页") }
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = { Icon(TablerIcons.User, contentDescription = null) }, label = { Text("我的") }
                )
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
            // Only 0 and 1 are ever set; 0 shows the recommend pages and any other value shows the
            // profile.
            if (tab == 0) {
                // Its top bar (HomeTopBar) is the way into search, history and downloads.
                RecommendScreenPageView(sharedScope = sharedScope, animatedScope = this@homeDestination)
            } else {
                ProfileScreen()
            }
        }
    }
}

@Composable
fun AnimatedContentScope.searchDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    HomeSearchInputPage()
}

@Composable
fun AnimatedContentScope.topicDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    // The builder returns a function that is called at once with this scope and the current entry,
    // from which it reads the route arguments.
    VodSectionComposable(sharedScope, navController)(this, backStackEntry())
}

@Composable
fun AnimatedContentScope.vodLibraryDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    // Called the same way as the topic destination: the builder's result is invoked with this
    // scope and the entry.
    QueryComposable(sharedScope, navController)(this, backStackEntry())
}

@Composable
fun AnimatedContentScope.historyDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    // HistoryPageContent returns a composable function, which is invoked right away.
    HistoryPageContent(navController)()
}

@Composable
fun AnimatedContentScope.vodDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    // A missing query argument is parsed as an empty string, so the map is empty rather than the
    // call failing.
    val args = argsToMap(backStackEntry().arguments?.getString("query") ?: "")
    // The id falls back from "id" to "vodId" and then to "0". tid and position that are missing or
    // not numeric become null, so "abc" as tid gives a null tid.
    VodDetailScreen(
        query = VodQuery(args["id"] ?: args["vodId"] ?: "0", args["tid"]?.toIntOrNull(), args["position"]?.toLongOrNull()),
        navController = navController,
        sharedTransitionScope = sharedScope,
        animatedVisibilityScope = this,
    )
}

@Composable
fun AnimatedContentScope.shareDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    SharePage(navController)
}

@Composable
fun AnimatedContentScope.castDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    // No view model is passed, so CastPage takes the default, which is the one from the entry
    // below it.
    CastPage(navController)
}

@Composable
fun AnimatedContentScope.downloadDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    DownloadPage(navController)
}

@Composable
fun AnimatedContentScope.favorDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    FavorPage(navController)
}

@Composable
fun AnimatedContentScope.statementDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    StatementPage(navController)
}

@Composable
fun AnimatedContentScope.privacyDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    PrivacyPage(navController)
}

@Composable
fun AnimatedContentScope.settingsDestination(sharedScope: SharedTransitionScope, navController: NavHostController) {
    SettingsPage(navController)
}
