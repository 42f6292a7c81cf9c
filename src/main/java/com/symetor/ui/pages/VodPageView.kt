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
import com.symetor.ui.clips.DidImmersiceEdge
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
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * 最简快速系统栏可见性直恢复（无过渡、无多延迟链）
 */
private fun Activity.showSystemBarsFast() {
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    // 触发一次 insets 重新分发
    ViewCompat.requestApplyInsets(window.decorView)
}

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
    val activity = LocalActivity.current

    val devicePosture by rememberDevicePosture()

    val uiState by vodDetailViewModel.uiState.collectAsState()
    val relatedList by vodDetailViewModel.relatedList.collectAsState()

    val id: String = query.id

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { playerKit.onInit() }
    // An empty string stands in for a missing url; the history flow above ignores empty urls.
    val playUrl = uiState.url ?: ""
    println("vodDetail,playUrl = $playUrl , vodId = $id")
    println(uiState)
    val currentVodId = uiState.currentVod?.vodId
    // 当前影片与播放地址稳定 300ms 后再交给详情 ViewModel 处理
    LaunchedEffect(currentVodId) {
        // The pair is read through the uiState delegate, so any emission with a new vodId or url
        // is seen; the filter drops pairs with a null vodId or a null or empty url, and the 300 ms
        // debounce means quick source switches cause a single loadHistoryPosition call.
        snapshotFlow { uiState.currentVod?.vodId to uiState.url }
            .distinctUntilChanged()
            .filter { (vodId, url) -> vodId != null && !url.isNullOrEmpty() }
            .debounce(300L)
            .collect { vodDetailViewModel.loadHistoryPosition() }
    }

    val uiStateUi by vodFullscreenViewModel.uiMode.collectAsState()

    // A tid of 22 marks class content and keeps fullscreen in portrait.
    val isClasses = uiState.tid == 22

    // ========= 屏幕方向变化监听 =========
    OrientationAngleObserver { angle ->
        vodFullscreenViewModel.onDeviceOrientation(angle)
    }
    // 根据 fullscreen 动态设置 Activity 方向
    LaunchedEffect(uiStateUi.fullscreen) {
        // Only non-class titles lock to landscape; when isClasses is true the screen stays
        // user-portrait even in fullscreen.
        if (uiStateUi.fullscreen && !isClasses) {
            activity?.run {
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
        } else {
            activity?.run { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT }
        }
    }

    println("devicePosture=$devicePosture,uiMode.fullscreen = ${uiStateUi.fullscreen}")

    val downloadPosterAspect = 1.7777778f
    val downloadEpisodeAspect = 1.7777778f
    val onDownload: (Vod, Episode) -> Unit = { vod, episode -> downloadsViewModel.enqueue(vod, episode) }

    // 全屏时返回键先退出全屏，否则返回上一页
    DebouncedBackHandler {
        // While fullscreen, back only leaves fullscreen; it pops the page only from the normal
        // layout.
        if (uiStateUi.fullscreen) {
            vodFullscreenViewModel.enterNormal(activity)
        } else {
            navController.safeNavigateBack()
        }
    }
    ImmersiveAutoHide(
        isPlaying = uiStateUi.fullscreen,
        fullscreen = uiStateUi.fullscreen,
    )

    // 页面恢复时重新分发 insets，离开页面时移除观察者并放开方向
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-requesting insets on resume makes the layout pick up system bar changes made
                // while the page was in the background.
                activity?.run { ViewCompat.requestApplyInsets(window.decorView) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Clears any landscape or portrait lock, so leaving this page never keeps forcing the
            // orientation on the next screen.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // 全屏状态变化时同步沉浸式系统栏，离开时恢复原方向
    DisposableEffect(uiStateUi.fullscreen) {
        // Captured before this effect runs, so disposing it when fullscreen flips or the screen
        // leaves puts back the orientation that was requested before this state applied.
        val savedOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.run {
            DidImmersiceEdge(immersice = uiStateUi.fullscreen, isStatusBar = true, isSystemViewScreen = false, this)
            ViewCompat.requestApplyInsets(window.decorView)  // 触发重新分发 insets
        }
        onDispose {
            activity?.requestedOrientation = savedOrientation
        }
    }

    val sharedElementModifier =
        if (sharedTransitionScope != null) {
            // The shared element is matched by this key, so the screen it animates from has to use
            // the same "vod-player-$id".
            sharedTransitionScope.rememberSharedContentState("vod-player-$id")
        } else {
            null
        }

    val isSLayout: MutableState<Boolean> = remember { mutableStateOf(false) }

    // 播放器 UI 状态
    val playerUiState by playerKit.playerState.collectAsState()

    // 转为具体 Modifier
    val sharedElementConcrete =
        if (sharedTransitionScope != null && animatedVisibilityScope != null && sharedElementModifier != null) {
            with(sharedTransitionScope) {
                Modifier.sharedElement(
                    sharedElementModifier,
                    animatedVisibilityScope,
                )
            }
        } else {
            Modifier
        }

    // ========= 主布局 =========
    val vertGridState = rememberLazyGridState(initialFirstVisibleItemIndex = 0, initialFirstVisibleItemScrollOffset = 0)

    // uiState is read when the click happens, so the current vod at that moment is passed along.
    val onRelatedItemClick: (VodBean) -> Unit = { bean -> globalViewModel.onRelatedVodClick(bean, uiState.currentVod) }

    Box(
        modifier =
            Modifier.ifElse(
                Modifier.fillMaxSize().background(Color.Black),
                uiStateUi.fullscreen,
                Modifier,
                Modifier.padding(WindowInsets.safeDrawing.only(sides = WindowInsetsSides.Top).asPaddingValues()),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // In fullscreen the player fills the Box and sits above everything with zIndex 1;
        // otherwise it is full width at 16:9, matching the spacer height in the grid.
        val baseVideoModifier = if (uiStateUi.fullscreen) Modifier.matchParentSize().zIndex(1f) else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        if (!uiStateUi.fullscreen) {
            // The grid is built only in normal mode; in fullscreen just the player remains in the
            // Box.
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
                    // The player is drawn over the grid inside the Box, so this spacer keeps the
                    // same 16:9 ratio to push the body below it; 1.7777778 is 16/9, so a 360dp
                    // wide screen gives about 202.5dp.
                    Spacer(Modifier.fillMaxWidth().aspectRatio(downloadPosterAspect))
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    VodPageBody(
                        playerKit = playerKit,
                        uiState = uiState,
                        vodDetailViewModel = vodDetailViewModel,
                        onDownload = onDownload,
                        isSLayout = isSLayout,
                        playerState = playerUiState,
                    )
                }
                item(key = "vod-page-\u76f8\u5173\u63a8\u8350", span = { GridItemSpan(maxLineSpan) }) {
                    Text(text = "\u76f8\u5173\u63a8\u8350")
                }
                itemsIndexed(
                    relatedList,
                    key = { index, vod -> "related-" + vod.id + "-" + index },
                ) { _, vod ->
                    VodPageRelatedItem(
                        vod = vod,
                        onClick = { onRelatedItemClick(vod) },
                    )
                }
                item(key = "vod-page-bottom-safe", span = { GridItemSpan(maxLineSpan) }) {
                    Spacer(Modifier.height(contentPadding))
                }
            }
        }
        // Without a saved position, playback starts at 0.
        val historyPosition = uiState.historyPosition ?: 0L

        println("🎊historyPosition = $historyPosition")
        // VOD 播放器（统一组件）
        val vodForPlayer: VodDetail? =
            uiState.currentVod?.let { v ->
                v.copy(
                    name = uiState.currentEntry?.name,
                    url = playUrl,
                    danmuku =
                        uiState.currentEntry
                            ?.barrage,
                )
            }
        VideoPlayerScreen(
            vodVideoModifier = baseVideoModifier,
            vod =
                vodForPlayer,
            startAt =
                historyPosition,
            modifier =
                sharedElementConcrete,
            fullscreen = uiStateUi.fullscreen,
            onFullscreenToggle = {
                if (uiStateUi.fullscreen) {
                    // The toggle reads the current fullscreen state on each tap, so a single
                    // callback switches in both directions.
                    vodFullscreenViewModel.enterNormal(activity)
                } else {
                    vodFullscreenViewModel.enterFullscreen(activity)
                }
            },
            onCast = { navController.safeNavigate(Route.Cast()) },
            onBack = { navController.safeNavigateBack() },
            onClearRequest = { isSLayout.value = true },
            onPosition = { pos ->
                if (uiState.currentVod != null) {
                    // Positions are not recorded until a current vod exists, so there is always a
                    // vod to tie the record to.
                    vodDetailViewModel.recordHistoryPlaybackPosition(pos)
                }
            },
            onSource = { newUrl ->
                playerKit.onVodUrl(
                    newUrl,
                )
                println("vodDetailViewModel.onSource(newUrl)=========$newUrl , vodId = ${uiState.currentVod?.vodId}")
                vodDetailViewModel.onSource(
                    newUrl,
                )
            },
            onNext = { vodDetailViewModel.playNext() },
            posterAspect = downloadEpisodeAspect,
            playerKit = playerKit,
            vodUrlResolvedAt = uiState.urlFetchedAt,
        )
    }
}
