/*
 * Builds the vod detail page. A player is pinned at the top over a three-column grid that holds a
 * spacer, the page body, a heading and the related vods; in fullscreen the player fills the whole
 * box instead. VodDetailScreen reads the detail, fullscreen and player view models as state. It
 * drives the activity's orientation and system bars from the fullscreen flag, and routes player
 * callbacks to private helpers that read the latest state through State holders. VodClarifySubPage
 * and VodClarifySheet turn a vod's sources into a bottom-sheet menu, with an optional episodes
 * entry gated by the isVip flow.
 */
package com.symetor.ui.pages

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.symetor.agent.VodQuery
import com.symetor.config.Route
import com.symetor.data.vmodel.Vod
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodDetail
import com.symetor.extension.ifElse
import com.symetor.extension.safeNavigate
import com.symetor.extension.safeNavigateBack
import com.symetor.ui.clips.DebouncedBackHandler
import com.symetor.ui.clips.DidImmersiveEdge
import com.symetor.ui.clips.Episode
import com.symetor.ui.clips.ImmersiveAutoHide
import com.symetor.ui.clips.OrientationAngleObserver
import com.symetor.ui.clips.VideoPlayerScreen
import com.symetor.ui.clips.rememberDevicePosture
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.lightAppBarBgColor
import com.symetor.ui.vm.DownloadsViewModel
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel
import com.symetor.ui.vm.VodFullscreenViewModel
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.symetor.agent.NavigationEvent
import com.symetor.config.RouteInstance
import com.symetor.ui.theme.Nb_mobileTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.symetor.data.vmodel.VodSource
import com.symetor.ui.clips.EpisodesHoist
import com.symetor.ui.clips.IOSLikeBottomSheetMenu
import com.symetor.ui.clips.IOSMenuItem
import com.symetor.ui.clips.ThumbnailAsyncImage
import com.symetor.ui.theme.componentsRadius
import com.symetor.ui.theme.typographic
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * 最简快速系统栏可见性直恢复（无过渡、无多延迟链）
 */
private fun Activity.showSystemBarsFast() {
    // The controller wraps the activity window and its decor view, so status and navigation bars
    // are shown together in one call, with no animation or delay.
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    // 触发一次 insets 重新分发
    ViewCompat.requestApplyInsets(window.decorView)
}

/**
 * Collects the detail, related, fullscreen-mode and player state flows, keeps the activity's
 * orientation and bars in step with fullscreen, and lays out the grid and the player.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun VodDetailScreen(
    query: VodQuery,
    navController: NavController,
    modifier: Modifier = Modifier,
    sharedTransitionScope: SharedTransitionScope? = null,
    animatedVisibilityScope: AnimatedVisibilityScope? = null,
    globalViewModel: GlobalViewModel = hiltViewModel<GlobalViewModel>(),
    vodFullscreenViewModel: VodFullscreenViewModel = hiltViewModel(),
    playerKit: SinglePlayerManagerViewModel = hiltViewModel(),
    vodDetailViewModel: VodDetailViewModel = hiltViewModel(),
    downloadsViewModel: DownloadsViewModel = hiltViewModel()
) {
    // The activity can be null when the composable is not hosted in an Activity; every window and
    // orientation step below goes through ?. and then does nothing.
    val activity = LocalActivity.current

    val devicePosture by rememberDevicePosture()

    val uiState by vodDetailViewModel.uiState.collectAsState()
    // rememberUpdatedState keeps one State object whose value is refreshed on each recomposition,
    // so the episode callback passed to the player reads the current UiState rather than the one
    // captured when the lambda was built.
    val uiStateHolder = rememberUpdatedState(uiState)
    val relatedList by vodDetailViewModel.relatedList.collectAsState()

    val id: String = query.id

    // Keyed on Unit, onInit runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { playerKit.onInit() }
    // A missing url becomes the empty string, and that is what the player receives as tempUrl.
    val playUrl = uiState.url ?: ""
    println("vodDetail,playUrl = $playUrl , vodId = $id")
    println(uiState)
    val currentVodId = uiState.currentVod?.vodId
    // 当前影片与播放地址稳定 300ms 后再交给详情 ViewModel 处理
    LaunchedEffect(currentVodId) {
        // The pair changes when either the vod id or the url changes. Repeats are dropped, and
        // only pairs with a vod id and a non-empty url pass. For example, three url changes 100 ms
        // apart trigger only one loadHistoryPosition call, 300 ms after the last. A new
        // currentVodId restarts the effect and cancels any pending wait.
        snapshotFlow { uiState.currentVod?.vodId to uiState.url }
            .distinctUntilChanged()
            .filter { (vodId, url) -> vodId != null && !url.isNullOrEmpty() }
            .debounce(300L)
            .collect { vodDetailViewModel.loadHistoryPosition() }
    }

    val uiMode by vodFullscreenViewModel.uiMode.collectAsState()
    // Wrapping uiMode in a State lets handleBack read the mode at the moment back is pressed, not
    // the mode captured when the player callback was created.
    val playerModeState = rememberUpdatedState(uiMode)

    // When tid equals 22, isClasses is true and the fullscreen effect below keeps portrait instead
    // of landscape.
    val isClasses = uiState.tid == 22

    // ========= 屏幕方向变化监听 =========
    OrientationAngleObserver { angle ->
        vodFullscreenViewModel.onDeviceOrientation(angle)
    }
    // 根据 fullscreen 动态设置 Activity 方向
    LaunchedEffect(uiMode.fullscreen) {
        // Runs each time the fullscreen flag flips. Fullscreen on a vod whose tid is not 22
        // requests user landscape, and every other case requests user portrait.
        if (uiMode.fullscreen && !isClasses) {
            activity?.run {
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
        } else {
            activity?.run { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT }
        }
    }

    println("devicePosture=$devicePosture,uiMode.fullscreen = ${uiMode.fullscreen}")

    // 1.7777778 is 16/9, the same ratio baseVideoModifier uses, so the grid's top spacer is
    // exactly as tall as the non-fullscreen player.
    val playerAspect = 1.7777778f
    // Each download hands the vod and the chosen episode to the downloads view model's queue.
    val onDownload: (Vod, Episode) -> Unit = { vod, episode -> downloadsViewModel.enqueue(vod, episode) }

    // 全屏时返回键先退出全屏，否则返回上一页
    DebouncedBackHandler {
        // Reads uiMode as of the last recomposition, so a back press while fullscreen only leaves
        // fullscreen and never navigates.
        if (uiMode.fullscreen) {
            vodFullscreenViewModel.enterNormal(activity)
        } else {
            navController.safeNavigateBack()
        }
    }
    // Both flags take the fullscreen value, so auto-hiding is asked for exactly while the player
    // is fullscreen.
    ImmersiveAutoHide(
        isPlaying = uiMode.fullscreen,
        fullscreen = uiMode.fullscreen,
    )

    // 页面恢复时重新分发 insets，离开页面时移除观察者并放开方向
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer before adding a new
    // one. Disposal also sets the orientation back to UNSPECIFIED.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                activity?.run { ViewCompat.requestApplyInsets(window.decorView) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Adds a second observer on the same owner; on pause it shows the system bars again, so they
    // are not left hidden while the page is paused.
    DisposableEffect(lifecycleOwner) { createLifecycleEffect(lifecycleOwner, activity, this) }

    // 全屏状态变化时同步沉浸式系统栏，离开时恢复原方向
    DisposableEffect(uiMode.fullscreen) {
        // The orientation is captured when the effect starts. Each time fullscreen flips, the
        // previous effect's onDispose writes back the orientation that effect had saved.
        val savedOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.run {
            DidImmersiveEdge(immersive = uiMode.fullscreen, isStatusBar = true, isSystemViewScreen = false, this)
            ViewCompat.requestApplyInsets(window.decorView)  // 触发重新分发 insets
        }
        onDispose {
            activity?.requestedOrientation = savedOrientation
        }
    }

    val sharedContentState =
        if (sharedTransitionScope != null) {
            // The key is "vod-player-" plus the vod id, so only content registered under that same
            // key in this SharedTransitionScope pairs with the player.
            sharedTransitionScope.rememberSharedContentState("vod-player-$id")
        } else {
            null
        }

    // Shared with VodPageBody and set to true when the player reports a locked source.
    val showSourcePopup: MutableState<Boolean> = remember { mutableStateOf(false) }

    // 播放器 UI 状态
    val playerUiState by playerKit.playerState.collectAsState()

    // 转为具体 Modifier
    val sharedElementModifier =
        if (sharedTransitionScope != null && animatedVisibilityScope != null && sharedContentState != null) {
            // sharedElement is only callable inside SharedTransitionScope, hence with(). If any of
            // the three pieces is missing, the plain Modifier is used and no shared transition
            // runs.
            with(sharedTransitionScope) {
                Modifier.sharedElement(
                    sharedContentState,
                    animatedVisibilityScope,
                )
            }
        } else {
            Modifier
        }

    // ========= 主布局 =========
    val vertGridState = rememberLazyGridState(initialFirstVisibleItemIndex = 0, initialFirstVisibleItemScrollOffset = 0)

    // Passes the vod currently shown along with the tapped bean, read from uiState at click time.
    val onRelatedItemClick: (VodBean) -> Unit = { bean -> globalViewModel.onRelatedVodClick(bean, uiState.currentVod) }

    Box(
        modifier =
            ifElse(
                Modifier.fillMaxSize().background(Color.Black),
                uiMode.fullscreen,
                Modifier,
                Modifier.padding(WindowInsets.safeDrawing.only(sides = WindowInsetsSides.Top).asPaddingValues()),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // In fullscreen the player matches the Box, and zIndex 1 draws it above any sibling.
        // Otherwise it spans the full width at 16:9.
        val baseVideoModifier = if (uiMode.fullscreen) Modifier.matchParentSize().zIndex(1f) else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        // The grid is composed only outside fullscreen. vertGridState is remembered outside this
        // branch, so the scroll position survives a round trip through fullscreen.
        if (!uiMode.fullscreen) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier =
                    modifier
                        .fillMaxSize()
                        .background(lightAppBarBgColor)
                        .padding(bottom = WindowInsets.safeDrawing.only(sides = WindowInsetsSides.Bottom).asPaddingValues().calculateBottomPadding()),
                state = vertGridState,
                contentPadding = PaddingValues(horizontal = contentPadding / 2),
                verticalArrangement = Arrangement.spacedBy(contentPadding / 2),
                horizontalArrangement = Arrangement.spacedBy(contentPadding / 2),
            ) {
                // 为顶部播放器预留同比例的占位
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The player is drawn after the grid in the same Box, so it sits over this
                    // spacer. Grid content therefore starts just below the player.
                    Spacer(Modifier.fillMaxWidth().aspectRatio(playerAspect))
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    VodPageBody(
                        playerKit = playerKit,
                        uiState = uiState,
                        vodDetailViewModel = vodDetailViewModel,
                        onDownload = onDownload,
                        showSourcePopup = showSourcePopup,
                        playerState = playerUiState,
                    )
                }
                // A full-row heading with a fixed key, placed between the body and the related
                // items.
                item(key = "vod-page-\u76f8\u5173\u63a8\u8350", span = { GridItemSpan(maxLineSpan) }) {
                    Text(text = "\u76f8\u5173\u63a8\u8350")
                }
                // The key appends the index to the id, so repeated ids still get distinct keys.
                // For example, id 7 at index 0 and index 3 gives "related-7-0" and "related-7-3".
                itemsIndexed(
                    relatedList,
                    key = { index, vod -> "related-" + vod.id + "-" + index },
                ) { _, vod ->
                    VodPageRelatedItem(
                        vod = vod,
                        onClick = { onRelatedItemClick(vod) },
                    )
                }
                // A full-row spacer of contentPadding height closes the grid, after the bottom
                // inset padding.
                item(key = "vod-page-bottom-safe", span = { GridItemSpan(maxLineSpan) }) {
                    Spacer(Modifier.height(contentPadding))
                }
            }
        }
        // With no saved position the player is told to start at 0.
        val historyPosition = uiState.historyPosition ?: 0L

        println("🎊historyPosition = $historyPosition")
        // VOD 播放器（统一组件）
        val vodForPlayer: VodDetail? =
            uiState.currentVod?.let { v ->
                v.copy(
                    nidLabel = uiState.currentEntry?.name,
                    tempUrl = playUrl,
                    barrageUrl =
                        uiState.currentEntry
                            ?.barrage,
                )
            }
        // The player receives a copy of the current vod carrying the entry name, playUrl and the
        // entry's barrage; when there is no current vod the detail is null. The fullscreen toggle
        // picks enterNormal or enterFullscreen from uiMode. onMessage hands a new url first to
        // playerKit and then to the detail view model.
        VideoPlayerScreen(
            detail =
                vodForPlayer,
            latestStartPos =
                historyPosition,
            modifier =
                sharedElementModifier.then(baseVideoModifier),
            fullScreen = uiMode.fullscreen,
            onBackPressed = { handleBack(vodFullscreenViewModel, activity, navController, playerModeState) },
            onSelectedIndex = { onEpisodeSelected(vodDetailViewModel, uiStateHolder, it) },
            onFullScreenToggle = {
                if (uiMode.fullscreen) {
                    vodFullscreenViewModel.enterNormal(activity)
                } else {
                    vodFullscreenViewModel.enterFullscreen(activity)
                }
            },
            onControllerBack = { navController.safeNavigateBack() },
            onSourceLockedClick = { showSourcePopup.value = true },
            onMessage = { newUrl ->
                playerKit.onVodUrl(
                    newUrl,
                )
                println("vodDetailViewModel.onSource(newUrl)=========$newUrl , vodId = ${uiState.currentVod?.vodId}")
                vodDetailViewModel.onSource(
                    newUrl,
                )
            },
            onPlayNext = { vodDetailViewModel.playNext() },
            aspectRatio = playerAspect,
            playerKit = playerKit,
            latestUrlFetchedAt = uiState.urlFetchedAt,
        )
    }
}

/**
 * Category beans are ignored. Any other bean emits NavigateNew to the Vod route, with the bean's
 * id and the current UiState's tid as map arguments.
 */
private fun onVodClicked(model: GlobalViewModel, state: State<VodDetailViewModel.UiState>, it: VodBean) {
    if (!it.isCategory()) {
        val routeInstance = RouteInstance(
            it.id.toString(), Route.Vod, params = mutableMapOf(
                "id" to it.id, "tid" to uiStateOf(state).tid
            )
        )
        model.emitNavEvent(NavigationEvent.NavigateNew(routeInstance.route.withMapArgs(routeInstance.params)))
    }
}

/**
 * Returns the scope's onDispose result, so the caller's DisposableEffect removes this observer
 * when the owner changes or the screen leaves composition.
 */
private fun createLifecycleEffect(
    owner: LifecycleOwner, activity: Activity?, scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_PAUSE -> {
                activity?.showSystemBarsFast()
            }

            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

// Back leaves fullscreen first, then restores auto mode, and only then leaves the page.
private fun handleBack(
    model: VodFullscreenViewModel,
    activity: Activity?,
    controller: NavController,
    state: State<PlayerUiMode>,
) {
    // Only the first matching branch runs, so each back press performs a single step. The system
    // bars are shown again just before navigating back.
    when {
        playerModeOf(state).fullscreen -> model.toggleFullscreen()
        !playerModeOf(state).autoFollow -> model.restoreAuto()
        else -> {
            activity?.showSystemBarsFast()
            controller.safeNavigateBack()
        }
    }
}

/**
 * Plain read and write helpers for a Boolean MutableState.
 */
private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleFullscreenAction(
    model: VodFullscreenViewModel,
    activity: Activity?,
    state: State<PlayerUiMode>,
) {
    // The flag is read before toggling, because the toggle may change the state. If the player was
    // fullscreen, the bars are shown again; insets are re-dispatched in both cases.
    val wasFs = playerModeOf(state).fullscreen
    model.toggleFullscreen()
    if (wasFs) activity?.showSystemBarsFast()
    activity?.window?.decorView?.let { ViewCompat.requestApplyInsets(it) }
}

private fun onEpisodeSelected(
    model: VodDetailViewModel,
    state: State<VodDetailViewModel.UiState>,
    i: Int,
) {
    // The index is written into the current UiState object before loadPlayUrl is called.
    uiStateOf(state).activeNid = i
    model.loadPlayUrl()
}

private fun onSourceSelected(
    singleModel: SinglePlayerManagerViewModel,
    model: VodDetailViewModel,
    state: State<VodDetailViewModel.UiState>,
    source: String,
) {
    // The source code is stored on the current UiState, and the player is paused before the play
    // url is reloaded.
    uiStateOf(state).activeSourceCode = source
    singleModel.onPause()
    model.loadPlayUrl()
}

// ============================================================
// Clarify sub-page — 清晰度/资源 选择
// ============================================================

@Composable
private fun VodClarifySubPage(
    detail: VodDetail?,
    isPlayerFullscreen: Boolean,
    currentClarifyWord: String,
    onStartPlayWithClarify: (String?) -> Unit,
    sourceIndex: Int,
    hasSelectedEpisode: Boolean,
    onReselectResource: (String?) -> Unit,
    onClarifySubPageVisibleChanged: (Boolean) -> Unit,
    onExpansionChanged: (Boolean) -> Unit,
    onSetEpChanged: (Vod, Episode) -> Unit,
    onSheetClosed: (Int) -> Unit
) {
    val globalViewModel: GlobalViewModel = viewModel()
    // Becomes true only after the episode entry is tapped while isVip is true, and it stays true
    // for this composition.
    var clarifyUnlocked by remember { mutableStateOf(false) }
    // 异向转场抹平：Sheet 隐藏后先收容器
    var sheetVisible by remember { mutableStateOf(true) }
    var episodePickerVisible by remember { mutableStateOf(false) }
    val canUseClarify by globalViewModel.isVip.collectAsStateWithLifecycle()
    // Once the sheet is hidden, waits 380 ms, then reports the sub-page as not visible, not
    // expanded and closed with 1.
    LaunchedEffect(sheetVisible) {
        if (!sheetVisible) {
            kotlinx.coroutines.delay(380)
            onClarifySubPageVisibleChanged(false)
            onExpansionChanged(false)
            onSheetClosed(1)
        }
    }
    // Sources come from the detail, or an empty list when there is none. A source counts as
    // selected only when sourceIndex is 1, and the player's fullscreen flag is passed as isSet.
    VodClarifySheet(
        currentClarifyWord = currentClarifyWord,
        sources = detail.orDefaultSources(),
        isSelectedSource = sourceIndex == 1,
        hasChanPlayUrls = hasSelectedEpisode,
        isSet = isPlayerFullscreen,
        isClarifyUnlocked = clarifyUnlocked,
        showEpisodePicker = episodePickerVisible,
        onEpisodeEntryClick = {
            // Without access the award page is shown instead of the episode picker
            if (canUseClarify) {
                clarifyUnlocked = true
                episodePickerVisible = true
            } else {
                globalViewModel.emitNavEvent(NavigationEvent.RewardDialog)
                episodePickerVisible = false
            }
        },
        onClarifyConfirm = { word ->
            sheetVisible = false
            onExpansionChanged(true)
            onStartPlayWithClarify(word)
        },
        onEpisodeSelected = { ep, isSet ->
            if (isSet) {
                // In set mode a Vod is built from the detail's id, name and picture and sent with
                // the episode. Otherwise the episode's nid is sent as text and the picker closes.
                onSetEpChanged(
                    Vod(detail?.vodId, detail?.vodName, detail?.vodPic), ep
                )
            } else {
                onReselectResource(ep.nid.toString())
                episodePickerVisible = false
            }
        },
        onReselectResource = { index ->
            onReselectResource(null)
        },
        onDismiss = { sheetVisible = false }
    )
}

/**
 * A preview with sample detail data: not fullscreen, source index 1 and an episode selected, so
 * the menu includes the episodes entry.
 */
@Composable
fun VodClarifySubPage_Preview() {
    Nb_mobileTheme {
        val detail = VodDetail(
            vodId = "1",
            vodName = "进击的巨人 最终季",
            vodPic = "",
            vodYear = "2023",
            vodArea = "日本",
            vodClass = "1",
            vodClassName = "动漫",
            vodSeason = "第4季",
            vodActor = "",
            vodDirector = "",
            typeNameArr = listOf("动作", "动漫"),
            vodScore = 9.2f,
            vodHits = 1234567,
            songs = listOf("片头曲"),
            vodPlayFrom = "",
            vodShortIntro = "人类最后的抵抗，墙内人类与巨人族的最终决战",
            vodContent = "",
            vodRemarks = "共28集",
            vodDownFrom = "",
            vodTimeDownAt = 0,
            vodCollectCount = "5678",
            vodRelationNew = emptyList(), vodRelationHot = emptyList()
        )
        VodClarifySubPage(detail = detail,
            isPlayerFullscreen = false, currentClarifyWord = "960P高清",
            onStartPlayWithClarify = {},
            sourceIndex = 1, hasSelectedEpisode = true,
            onReselectResource = {},
            onClarifySubPageVisibleChanged = {},
            onExpansionChanged = {},
            onSetEpChanged = { _, _ -> }, onSheetClosed = {})
    }
}

/** The popup the player's controls show over the video. */
enum class ControllerPopupType { NONE, SOURCE, SPEED, EPISODE, DanmakuSetting, SKIPTrail }

/** [autoFollow]: fullscreen follows the device's orientation. */
data class PlayerUiMode(val fullscreen: Boolean = false, val autoFollow: Boolean = true)

/**
 * Returns the State's current value, so helpers that hold the State see the latest UiState.
 */
fun uiStateOf(state: State<VodDetailViewModel.UiState>): VodDetailViewModel.UiState = state.value

/**
 * Returns the State's current value, so handleBack and the toggle helper see the latest mode.
 */
fun playerModeOf(state: State<PlayerUiMode>): PlayerUiMode = state.value

/**
 * A null detail and a null vodSources both give an empty list.
 */
fun VodDetail?.orDefaultSources(): List<VodSource> = this?.vodSources.orEmpty()

/**
 * The sources as a sheet (picking one confirms its name), with an episodes entry when there are
 * episodes; once the picker is opened and unlocked, the episodes of the current source.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VodClarifySheet(
    currentClarifyWord: String,
    sources: List<VodSource>,
    isSelectedSource: Boolean,
    hasChanPlayUrls: Boolean,
    isSet: Boolean,
    isClarifyUnlocked: Boolean,
    showEpisodePicker: Boolean,
    onEpisodeEntryClick: () -> Unit,
    onClarifyConfirm: (String) -> Unit,
    onEpisodeSelected: (Episode, Boolean) -> Unit,
    onReselectResource: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open fully. The same state serves both the
    // episode sheet and the menu.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Matches the source by name against the current word. With no match, current is null: no menu
    // item is marked and the picker falls back to the first source.
    val current = sources.find { it.sourceName == currentClarifyWord }
    // The episode picker replaces the menu only when both flags are true; the return keeps the
    // menu from being composed as well.
    if (showEpisodePicker && isClarifyUnlocked) {
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
            // Fixed at 320 dp high. The callback forwards the episode with this sheet's isSet and
            // ignores the second value.
            EpisodesHoist(Modifier.fillMaxWidth().height(320.dp), current ?: sources.firstOrNull(), null, isSet) { ep, _ ->
                onEpisodeSelected(ep, isSet)
            }
        }
        return
    }
    // The episodes entry has an empty value, which is how the click handler tells it apart from a
    // source. For example, two sources plus hasChanPlayUrls give three items, with the episodes
    // entry last.
    val items = sources.map { IOSMenuItem(it.sourceName, it.sourceCode) } +
        listOfNotNull(IOSMenuItem("选集", "").takeIf { hasChanPlayUrls })
    IOSLikeBottomSheetMenu(
        sheetState = sheetState,
        title = currentClarifyWord,
        items = items,
        selectedValue = current?.sourceCode?.takeIf { isSelectedSource },
        onItemClick = { item ->
            if (item.value.isEmpty()) {
                onEpisodeEntryClick()
            } else {
                // Sends the index of the first source with the tapped code, then confirms with the
                // item's label, which is that source's name.
                onReselectResource(sources.indexOfFirst { it.sourceCode == item.value })
                onClarifyConfirm(item.label)
            }
        },
        onDismiss = onDismiss,
    )
}

/** A related vod in the page's grid: poster and name. */
@Composable
fun VodPageRelatedItem(vod: VodBean, onClick: () -> Unit) {
    // The whole column, poster and name together, is the tap target.
    Column(Modifier.clickable(onClick = onClick)) {
        ThumbnailAsyncImage(
            vod.vodPic,
            Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(componentsRadius)),
        )
        // The name falls back from vodName to name, then to the empty string, and is cut to one
        // ellipsized line.
        Text(vod.vodName ?: vod.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = typographic.bodySmall)
    }
}
