/*
 * Builds the app's root screen: a navigation host of named routes inside a shared-transition
 * layout, plus overlays for lost network, confirm popups and a reward ad. Navigation requests
 * arrive as events on the global view model's bus, and one collector turns them either into
 * navigate calls or into flags that the dialogs further down read. The splash route exists only
 * until its state flag turns false, and the host is rebuilt under a key when that happens. The
 * reward flow runs in order: a RewardDialog event, then confirming the dialog, then the ad layer,
 * whose callbacks report back to the ads view model.
 */
package com.symetor.ui.pages

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.animation.SharedTransitionLayout
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.anythink.core.api.ATAdInfo
import com.symetor.agent.NavigationEvent
import com.symetor.agent.NavigationEventData
import com.symetor.config.Route
import com.symetor.extension.NetworkMonitor
import com.symetor.ui.ad.RewardAdLayer
import com.symetor.ui.clips.DebouncedBackHandler
import com.symetor.ui.clips.ObserveAppForeground
import com.symetor.ui.clips.ConfirmDialog
import com.symetor.ui.clips.LocalToastExceptDebug
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.AdsViewModel
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.TypedPagesScreenViewModel

import kotlinx.coroutines.launch

/**
 * Static locals that default to null, so any reader that is not under a provider gets null and
 * must handle it.
 */
val LocalSharedScope: ProvidableCompositionLocal<SharedTransitionScope?> = staticCompositionLocalOf { null }
val LocalAnimatedScope: ProvidableCompositionLocal<AnimatedVisibilityScope?> = staticCompositionLocalOf { null }

/**
 * The view models default to Hilt-provided instances; callers can pass their own, for example in
 * tests.
 */
@Composable
fun AppLayout(
    globalViewModel: GlobalViewModel = hiltViewModel(),
    adsViewModel: AdsViewModel = hiltViewModel()
) {
    val typedPagesViewModel = hiltViewModel<TypedPagesScreenViewModel>()
    // A Unit key means this runs once each time AppLayout enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { typedPagesViewModel.refreshTypeList() }

    val controller: NavHostController = rememberNavController()
    // The value is null until the user flow first emits; the reward layer then falls back to an
    // empty user id.
    val loginState = globalViewModel.userFlow.collectAsStateWithLifecycle(initialValue = null)
    val context = LocalContext.current
    // This is keyed on context, so the lambda is rebuilt only when the context changes. The cast
    // throws if the context is not a ComponentActivity.
    val finish = remember(context) {
        {
            (context as ComponentActivity).finish()
        }
    }

    val networkMonitor = remember { NetworkMonitor(context) }
    // The initial value true keeps the no-network cover hidden until the monitor reports a value.
    val isConnected by networkMonitor.isConnected().observeAsState(initial = true)
    // Monitoring is tied to this composable's lifetime: it starts on entry and stops on disposal,
    // so the remembered monitor does not keep running.
    DisposableEffect(Unit) {
        networkMonitor.startMonitoring()
        onDispose { networkMonitor.stopMonitoring() }
    }

    LaunchedEffect(Unit) {
        globalViewModel.prefetch()
    }

    var showRewardDialog = remember { mutableStateOf(false) }
    var rewardAdVisible by rememberSaveable { mutableStateOf(false) }
    val showPopup = remember { mutableStateOf(false) }
    val showExitPopup = remember { mutableStateOf(false) }
    val popupData = remember { mutableStateOf<NavigationEventData?>(null) }
    // Keyed on the bus instance, so collection restarts only if a different bus is supplied.
    LaunchedEffect(globalViewModel.navigationBus) {
        globalViewModel.navigationBus.navEvents.collect { event ->
            when (event) {
                is NavigationEvent.Navigate -> {
                    // The route must be a String or the cast throws. Tag 1 pops back to the same
                    // route, including it, and saves its state. Tag 2 pops the whole graph back to
                    // its start destination. Tag 3 adds only single-top. Any other tag navigates
                    // plainly.
                    controller.navigate(event.nav.value as String) {
                        when (event.nav.tag) {
                            1 -> {
                                popUpTo(event.nav.value as String) {
                                    inclusive = true
                                    saveState = true
                                }
                                restoreState = true
                            }
                            2 -> {
                                popUpTo(controller.graph.findStartDestination().id) {
                                    inclusive = true
                                    saveState = true
                                }
                                restoreState = true
                            }
                        }
                        if (event.nav.tag == 3) launchSingleTop = true
                    }
                }
                is NavigationEvent.Popup -> {
                    popupData.value = event.data
                    showPopup.value = true
                }
                is NavigationEvent.ExitPopup -> {
                    popupData.value = event.data
                    showPopup.value = true
                    showExitPopup.value = true
                }
                is NavigationEvent.RewardDialog -> {
                    showRewardDialog.value = true
                }
            }
        }
    }

    // If the exit flag is set, back clears only that flag. Otherwise it emits an ExitPopup event,
    // which the collector above turns into a shown dialog.
    DebouncedBackHandler {
        when {
            showExitPopup.value -> {
                showExitPopup.value = false
            }
            else -> {
                globalViewModel.emitNavEvent(NavigationEvent.ExitPopup(
                    NavigationEventData(Route.Popup(), "您确定要退出应用吗？")))
            }
        }
    }
    // Plain remember, so a new composition of AppLayout shows the splash again.
    val showSplash = remember { mutableStateOf(true) }
    SharedTransitionLayout {
        val sharedScope = this
        // Recreate the nav host when the start destination changes
        key(if (showSplash.value) { Route.Splash() } else { Route.Home() }) {
            NavHost(
                navController = controller,
                startDestination = if (showSplash.value) { Route.Splash() } else { Route.Home() }
            ) {
                // The splash route is registered only while the flag is set, so it can't be
                // navigated to once the Home host takes over.
                if (showSplash.value) {
                    composable(
                        route = Route.Splash(),
                    ) { splashDestination(showSplash) }
                }

                composable(
                    route = Route.Home(),
                ) {
                    homeDestination(sharedScope)
                }

                composable(
                    route = Route.Search(),
                ) {
                    searchDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Topic() + "?query={query}",
                    arguments = listOf(navArgument("query") {
                        nullable = true
                        // Used when the query argument is absent. The escaped dollar sign keeps
                        // Kotlin from reading the text as a string template.
                        defaultValue = "randId\$-1"
                    }),
                ) {
                    topicDestination(sharedScope, controller)
                }

                composable(route = Route.VodLibrary() + "?query={query}",
                    arguments = listOf(navArgument("query") {
                        nullable = true
                        // An empty string rather than null is passed when no query is given.
                        defaultValue = ""
                    }),
                ) {
                    vodLibraryDestination(sharedScope, controller)
                }

                composable(
                    route = Route.History(),
                ) {
                    historyDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Share(),
                ) {
                    shareDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Cast(),
                ) {
                    castDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Download(),
                ) {
                    downloadDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Favor(),
                ) {
                    favorDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Statement(),
                ) {
                    statementDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Privacy(),
                ) {
                    privacyDestination(sharedScope, controller)
                }

                composable(
                    route = Route.Settings(),
                ) {
                    settingsDestination(sharedScope, controller)
                }

                composable(route = Route.Vod() + "?query={query}",
                    arguments = listOf(navArgument("query") {
                        nullable = true
                        // Same template escape as the Topic route's default.
                        defaultValue = "vodId\$0"
                    }),
                ) {
                    vodDestination(sharedScope, controller)
                }
            }
        }
    }

    // Covers the app while there is no network.
    if (!isConnected) NoNetworkCover()

    // Confirming the exit popup finishes the activity; other popups just close. The text must be a
    // String or the cast throws.
    if (showPopup.value && popupData.value != null) {
        // Cancel clears both flags, so a later plain popup does not inherit exit behaviour.
        ConfirmDialog(
            title = "提示",
            text = popupData.value?.value as String,
            onConfirm = {
                if (showExitPopup.value) finish() else showPopup.value = false
            },
            onCancel = {
                showPopup.value = false
                showExitPopup.value = false
            }
        )
    }

    // Set only by a RewardDialog event. Confirming hands off to the ad layer below.
    if (showRewardDialog.value) {
        ConfirmDialog(
            title = "观看广告解锁播放权限",
            text = "观看一条广告，即可解锁全天免费观看",
            confirmText = "确定观看",
            cancelText = "暂时不了",
            onConfirm = {
                showRewardDialog.value = false
                rewardAdVisible = true
            },
            onCancel = {
                showRewardDialog.value = false
            },
        )
    }

    // rewardAdVisible is saveable, so the ad layer stays requested across configuration changes.
    // The two dialog flags above are lost in that case.
    if (rewardAdVisible && !"YOUR_REWARD_PLACEMENT_ID".isBlank()) {
        // Every callback hides the layer. Only onReward marks today as played, and only onFinished
        // allows play.
        RewardAdLayer(
            placementId = "YOUR_REWARD_PLACEMENT_ID",
            userId = loginState.value?.userId?.toString() ?: "",
            onClosed = {
                rewardAdVisible = false
            },
            onReward = { _: ATAdInfo ->
                rewardAdVisible = false
                adsViewModel.markPlayedToday()
            },
            onFinished = {
                rewardAdVisible = false
                adsViewModel.allowToPlay()
            }
        )
    }

    // The scope is bound to AppLayout's composition, so any pending toast launch is cancelled when
    // it leaves.
    val coroutine = rememberCoroutineScope()
    val toast = LocalToastExceptDebug.current
    // Runs its block on each return to the foreground, as reported by ObserveAppForeground.
    ObserveAppForeground {
        coroutine.launch {
            toast("欢迎回来")
        }
    }
}

/**
 * A full-size black box with centred white text.
 */
@Composable
fun NoNetworkCover() {
    // The box's TopStart alignment has no effect on the text, because align(Center) on the text
    // replaces it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(enabled = false, onClick = {}),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "没有网络连接，请检查您的网络设置。",
            style = typographic.bodySmall,
            color = Color.White,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}
