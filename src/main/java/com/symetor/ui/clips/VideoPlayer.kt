/*
 * Shows a video player with a danmaku layer and a controller whose popup panels cover source,
 * episode, speed, skip range and danmaku settings. VideoPlayerScreen collects player, cast and
 * detail state from its view models and ties the shared player manager to the Activity lifecycle.
 * It handles one-shot player events: a seek to the resume point once the player is ready, a
 * history report and advance on completion, and error forwarding. When the url or cast state
 * changes, it chooses between local playback and casting. Every popup button toggles one
 * controllerPopupType state, and ControlledOverlay maps that value to a panel, each of which reads
 * its own view model.
 */
package com.symetor.ui.clips

import android.graphics.PixelFormat
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.symetor.data.player.PlayerOneShot
import com.symetor.data.vmodel.VodDetail
import com.symetor.extension.ifElse
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.ui.pages.ControllerPopupType
import com.symetor.ui.theme.Nb_mobileTheme
import com.symetor.ui.theme.componentsRadius
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.dividerColor
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.ViewHistoryViewModel
import com.symetor.ui.vm.VodDetailViewModel
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/**
 * Label/value pairs that SpeedOpt lists in this order. The label is also the list key, so labels
 * must stay unique. Because this is a var, assigning a new list changes the options offered.
 */
var SpeedList = listOf(
    Pair("2倍速", 2.0f),
    Pair("1.5倍速", 1.5f),
    Pair("1.25倍速", 1.25f),
    Pair("1倍速", 1.0f),
    Pair("0.5倍速", 0.5f)
)

/**
 * 播放器屏幕。
 * @param fullScreen 是否全屏，全屏时画面占满容器。
 */
@Composable
fun VideoPlayerScreen(
    modifier: Modifier = Modifier,
    detail: VodDetail? = null,
    latestStartPos: Long = 0L,
    contentModifier: Modifier = Modifier,
    fullScreen: Boolean = false,
    onBackPressed: () -> Unit = {},
    onFullScreenToggle: () -> Unit = {},
    onControllerBack: () -> Unit = {},
    onSourceLockedClick: () -> Unit = {},
    onSelectedIndex: (Int) -> Unit = {},
    onMessage: (String) -> Unit = {},
    onPlayNext: () -> Unit = {},
    aspectRatio: Float = 16f / 9f,
    playerKit: SinglePlayerManagerViewModel = hiltViewModel(),
    viewHistoryViewModel: ViewHistoryViewModel = hiltViewModel(),
    vodDetailViewModel: VodDetailViewModel = hiltViewModel(),
    latestUrlFetchedAt: Long = 0L,
) {
    // Held through rememberUpdatedState because the event collector below is launched once and
    // would otherwise keep the start position from the first composition.
    val latestStartPosState = rememberUpdatedState(latestStartPos)
    // Empty when detail or its url is null; an empty url removes the video view and skips both
    // load effects.
    val tempUrl = detail?.tempUrl ?: ""
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Read by the cast effect to judge the url's age at the moment it runs, not when that effect
    // was first launched.
    val latestUrlFetchedAtState = rememberUpdatedState(latestUrlFetchedAt)
    val videoPlayerManager = playerKit.videoPlayerManager
    // 播放器状态
    val playerState by playerKit.playerState.collectAsState()
    val danmakuSettingState by playerKit.danmakuSettingState.collectAsState()
    // 播放器类型
    val playerType by playerKit.playerType.collectAsState()
    val resizeMode by playerKit.resizeMode.collectAsState() // 当前缩放模式
    val castState by playerKit.castState.collectAsState()
    // Seeded only on the first composition; later tempUrl values do not change it.
    val urlState = remember { mutableStateOf(tempUrl) }

    val activity = LocalActivity.current
    val toast = LocalToast.current
    // Keyed on Unit, so one observer lives as long as this composable; onDispose removes it so the
    // lifecycle keeps no reference to the screen.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event->
            when(event){
                Lifecycle.Event.ON_STOP->{
                    // 屏幕旋转时 Activity 会短暂 stop，这时不应该暂停播放器
                    if(activity?.isChangingConfigurations==true)return@LifecycleEventObserver
                    videoPlayerManager.pause()
                }
                // addObserver replays the events up to the current state, so an observer added
                // while RESUMED receives ON_RESUME at once and calls play.
                Lifecycle.Event.ON_RESUME->videoPlayerManager.play()
                // A rotation also destroys the Activity, but isFinishing is false then, so the
                // player, which is held by the view model, survives the recreation.
                Lifecycle.Event.ON_DESTROY->{
                    // Activity 结束时才释放播放器资源
                    if(activity?.isFinishing==true){
                        videoPlayerManager.release()
                    }
                }
                else->{}
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    //back handler逻辑
    val backAction = remember(fullScreen,onBackPressed) {
        {
                Log.d("BackHandler", "返回键！")
                if (fullScreen) {
                    onBackPressed()
                }else{
                    Log.d("BackHandler", "返回键未被拦截！")
                }

        }
    }
    // The handler lambda calls backAction by reference, so it always runs the action from the
    // latest composition.
    DebouncedBackHandler(fullScreen) { backAction() }
    // Track applied start for current playback key to avoid re-seek loops
    val appliedKey = remember { mutableStateOf<Pair<Any?, Long>?>(null) }
    val latestDetail = rememberUpdatedState(detail)
    val latestOnPlayNext = rememberUpdatedState(onPlayNext)
    // The derived state reads the collected State each time it is queried, so the collector gets
    // live player values rather than a snapshot.
    val latestPlayerState = remember { derivedStateOf { playerState } }
    // The collection runs for the whole screen lifetime. Callbacks and detail are read through the
    // updated-state holders because this lambda is captured only once.
    LaunchedEffect(Unit){
        playerKit.playerEventBus.events.collect { event->
            when(event){

                is PlayerOneShot.Completed->{
                    // History is reported before onPlayNext, so the finished episode's position is
                    // saved before detail switches to the next one.
                    playerKit.reportHistoryNow(vodDetailViewModel, latestDetail.value)
                    latestOnPlayNext.value()
                }
                is PlayerOneShot.Prepared->{
                    // Reading the delegate here returns the state at event time. Seeking needs
                    // STATE_READY and a positive duration.
                    val state = playerState
                    if (state.playbackState == Player.STATE_READY && state.durationMs > 0) {
                        val key = vodDetailViewModel.currentPlayKey()
                        val currentKey = key.first to key.second
                        // The caller's start position wins when positive; otherwise the third
                        // value of the play key is used. Example: latestStartPos 0 and key.third
                        // 90000 gives a seek to 90000; if both are 0, no seek happens.
                        val startMs = (latestStartPosState.value.takeIf { it > 0L }) ?: key.third
                        // Only the first two key values are compared, so a second Prepared for the
                        // same item and source does not seek back again.
                        if (startMs > 0 && appliedKey.value != currentKey) {
                            videoPlayerManager.seekTo(startMs)
                            appliedKey.value = currentKey
                        }
                    }
                }
                is PlayerOneShot.Error->{
                    // Position is reported before the error goes to the view model.
                    playerKit.reportHistoryNow(vodDetailViewModel, latestDetail.value)
                    vodDetailViewModel.onPlayerError(event.error)
                }
                PlayerOneShot.Idled->{}
                else->{}
            }
            // The ticker, error clearing and pausing; completion is handled above only.
            if (event !is PlayerOneShot.Completed) {
                // A new collector is built for each event with the current values, and it runs
                // after the branch above, so Prepared and Error are handled in both places.
                VideoPlayerOneShotCollector(playerKit, vodDetailViewModel, latestDetail.value, appliedKey, videoPlayerManager, latestOnPlayNext.value, latestStartPosState, latestPlayerState).emit(event)
            }
        }
    }
    // Relaunched, cancelling the previous run, whenever the url, the target or the
    // casting/connecting flags change.
    LaunchedEffect(tempUrl, castState.targetId, castState.casting, castState.connecting) {
        val target = castState.targetId
        if (target == null || tempUrl.isBlank()) {
            Log.d("VideoPlayerScreen", "[UPNP_CAST] LaunchedEffect skip target=${castState.targetId} casting=${castState.casting} connecting=${castState.connecting} urlBlank=${tempUrl.isBlank()}")
            return@LaunchedEffect
        }
        if (castState.connecting) {
            Log.d("VideoPlayerScreen", "[UPNP_CAST] skip cast: still connecting")
            return@LaunchedEffect
        }
        Log.d("VideoPlayerScreen", "[UPNP_CAST] trigger cast url=$tempUrl target=$target casting=${castState.casting}")
        val now = System.currentTimeMillis()
        // The url is treated as stale when it is at least 3000 ms old or its fetch time is unknown
        // (0 maps to Long.MAX_VALUE). Example: fetched 1200 ms ago gives false; 5000 ms ago gives
        // true.
        val force = latestUrlFetchedAtState.value.let { if (it > 0) now - it else Long.MAX_VALUE } >= 3000L
        // A null result falls back to the url already held in detail.
        val freshUrl = vodDetailViewModel.ensureFreshPlayUrl(maxAgeMs = 3000L, force = force) ?: tempUrl
        // Prevents re-sending the url the device is already playing, unless the url was stale.
        if (castState.casting && castState.lastUrl == freshUrl && !force) {
            Log.d("VideoPlayerScreen", "[UPNP_CAST] skip cast: already casting this url")
            return@LaunchedEffect
        }
        if (freshUrl.isNotBlank()) {
            Log.d("VideoPlayerScreen", "[UPNP_CAST] tryCast via VideoPlayer url=$freshUrl")
            // forceReload is set only for an active session with a stale url; otherwise a normal
            // cast starts from the local position.
            playerKit.tryCastToSelectedDevice(freshUrl, detail?.vodName, playerState.positionMs, forceReload = castState.casting && force)
        } else {
            Log.w("VideoPlayerScreen", "[UPNP_CAST] freshUrl blank; skip cast")
        }
    }
    // Switching the engine before loading makes the url go into the engine type currently
    // selected.
    LaunchedEffect(tempUrl, castState.casting){
        println("$playerType url changed???????? : $tempUrl")
        if (tempUrl.isNotBlank()) {
            if (castState.casting) {
                Log.d("VideoPlayerScreen", "[UPNP_CAST] Local playback suppressed because casting")
                // Stopping locally keeps sound from playing on both the phone and the cast device.
                videoPlayerManager.stop()
                return@LaunchedEffect
            }
            val freshUrl = vodDetailViewModel.ensureFreshPlayUrl(maxAgeMs = 3000L, force = false) ?: tempUrl
            playerKit.switchPlayerIfNeeded(playerType)
            videoPlayerManager.loadUrlIfNeeded(freshUrl)
        }
    }


    // 视频播放器区域
    // 容器尺寸：全屏占满，非全屏使用传入或默认 16:9 宽高比
    val containerModifier = ifElse(
        Modifier
            .then(modifier)
            .fillMaxWidth()
            .background(Color.Black),
        fullScreen,
        Modifier.fillMaxSize(),
        Modifier.aspectRatio(aspectRatio)
    )

    // Children stack in order: the video view, then danmaku, then the controller on top.
    Box(modifier = containerModifier,
        contentAlignment = Alignment.TopStart){

        // 视频画面层：挂载当前使用的视图，实际渲染交给对应的 View
        if(tempUrl.isNotEmpty()){
            // The factory runs once, so the view type is fixed when it is created. update only
            // re-applies the background and resizeMode.
            // A new engine (switchPlayerIfNeeded) gets a new view bound to it.
            key(playerType) {
            // onRelease is empty, so removing the view leaves the player alone; release happens
            // only in the ON_DESTROY branch above.
            AndroidView(
                factory = { ctx ->
                    Log.d("VideoPlayerScreen", "Factory called ${tempUrl}")
                    videoPlayerManager.createBoundView(ctx).apply {
                        // Fills the Box, which already carries the 16:9 or full-screen size.
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(android.graphics.Color.BLACK)
                        (this as? SurfaceView)?.holder?.setFormat(PixelFormat.OPAQUE)
                        (this as? SurfaceView)?.setBackgroundColor(android.graphics.Color.BLACK)
                        (this as? TextureView)?.apply {
                            // An opaque TextureView is drawn without blending against what lies
                            // behind it.
                            isOpaque = true
                            setBackgroundColor(android.graphics.Color.BLACK)
                        }
                    }
                },
                modifier = Modifier
                    .then(contentModifier)
                    .fillMaxSize()
                    .background(Color.Black)
                    .focusable(false)
                    .focusProperties { canFocus = false }, // 全屏也占满
                onRelease = { },
                update = { view ->
                Log.d("VideoPlayerScreen", "Update called with URL: ${tempUrl} ${urlState.value}")
                // 若类型发生切换，由 switchPlayerIfNeeded 在 LaunchedEffect 中处理重新绑定
                view.setBackgroundColor(android.graphics.Color.BLACK)
                if (view is PlayerView) {
                    // update runs again when resizeMode changes, so toggleResize reaches the
                    // existing view without recreating it.
                    view.resizeMode = resizeMode
                }
                // 渲染层也同步 resizeMode
                if (view is AspectRatioFrameLayout) {
                    view.resizeMode = resizeMode
                }
            }
            )
            }
        }
        // Drawn only when a barrage url exists, and fed position and play state on every
        // recomposition.
        if (detail != null && !detail.barrageUrl.isNullOrEmpty()) {
            DanmakuLayer(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                barrageUrl = detail.barrageUrl,
                enabled = playerState.danmakuEnabled,
                currentPositionMs = playerState.positionMs,
                isPlaying = playerState.playing,
                fontSize = danmakuSettingState.fontSize,
                areaPercent = danmakuSettingState.areaPercent,
                opacityPercent = danmakuSettingState.opacityPercent
            )

        }
        // 控制显示层状态
        var controllerPopupType by remember { mutableStateOf<ControllerPopupType>(ControllerPopupType.NONE) }
        val uiState by vodDetailViewModel.uiState.collectAsState()
        val currVod = uiState.currentVod
        val actSourceCode = uiState.activeSourceCode
        // Picks the source whose code matches activeSourceCode, else the first source, else null.
        // Example: sources A and B with active code C gives A. It is recomputed only when the vod
        // or the source code changes.
        val activeSource = remember(currVod,actSourceCode) { derivedStateOf {
            uiState.currentVod?.vodSources?.find { it.sourceCode==uiState.activeSourceCode }?:uiState.currentVod?.vodSources?.firstOrNull()
        } }

        // Without a vodId no controller is shown, so no controls or popups appear.
        if (detail != null && !detail.vodId.isNullOrEmpty()) {
            val vodId = detail.vodId
            val actNid = uiState.activeNid
            val aSource = activeSource.value?.sourceCode
            //用户观看历史记录
            val history = remember(vodId,actNid,aSource){
                VodViewHistoryEntity(
                    id = detail.vodId,
                    vodId = detail.vodId,
                    vodName = detail.vodName,
                    vodType = detail.vodClass,
                    vodPic = detail.vodPic,
                    vodCoverThumb = detail.vodPic,
                    vodStarring = detail.vodActor,
                    vodDesc = detail.vodContent,
                    vodYear = detail.vodYear,
                    currEpisodeNid = uiState.activeNid,
                    nidLabel = detail.nidLabel,
                    currSourceid = uiState.activeSourceCode,
                    positionMs = uiState.historyPosition
                )
            }
            val lastErrMsg by vodDetailViewModel.errorMsg.collectAsState()
            // 弹出层，再次点击按钮会收起。
            val controlledOverlay: @Composable BoxScope.() -> Unit = {
                ControlledOverlay(
                    speed = playerState.speed,
                    controllerPopupType = controllerPopupType,
                    onSourceSelected = {
                        onMessage(it)
                        if (fullScreen) controllerPopupType = ControllerPopupType.NONE
                    },
                    onEpisodeSelected = { episodeIndex ->
                        onSelectedIndex(episodeIndex)
                    },
                    onSpeedSelected = { speed ->
                        playerKit.setSpeed(speed)
                    }
                )
            }
            // Null tells the scaffold that no popup is open.
            val overlayContent = if (controllerPopupType == ControllerPopupType.NONE) null else controlledOverlay

            VideoControllerScaffold(
                errMsg = lastErrMsg,
                resizeMode = resizeMode,
                mediaItem = history,
                playerState = playerState,
                fullScreen = fullScreen,
                danmakuEnabled = playerState.danmakuEnabled,
                onDismissPopup = { controllerPopupType = ControllerPopupType.NONE },
                onBack = {
                    if (fullScreen) {
                        // The popup is cleared first so it is not left open after leaving full
                        // screen.
                        controllerPopupType = ControllerPopupType.NONE
                        onBackPressed()
                    } else {
                        onControllerBack()
                    }},
                onBackPressed = onBackPressed,
                onFullScreenToggle = onFullScreenToggle,
                onToggleResizeMode = { playerKit.toggleResize() },
                onRetry = {
                    val hasUrl = tempUrl.isNotBlank()
                    if (!hasUrl) {
                        // With no url, the url is fetched again; otherwise the error is cleared
                        // and playback is toggled through onPlayPause.
                        vodDetailViewModel.loadPlayUrl()
                    } else {
                        vodDetailViewModel.clearError()
                        playerKit.onPlayPause()
                    }
                },
                onSeek = { ms ->
                    videoPlayerManager.seekTo(ms)
                },
                onReloadUrl = {
                    vodDetailViewModel.loadPlayUrl()
                },
                onPopupSource = {
                    if (!fullScreen) {
                        // 非全屏时交给外部处理
                        onSourceLockedClick()
                    } else {
                        // 全屏下弹出线路浮层
                        controllerPopupType = if (controllerPopupType == ControllerPopupType.SOURCE) ControllerPopupType.NONE else ControllerPopupType.SOURCE
                    }
                },
                onPopupSpeed = { controllerPopupType = if (controllerPopupType == ControllerPopupType.SPEED) ControllerPopupType.NONE else ControllerPopupType.SPEED },
                onPopupEpisode = { controllerPopupType = if (controllerPopupType == ControllerPopupType.EPISODE) ControllerPopupType.NONE else ControllerPopupType.EPISODE },
                onPopupDanmaku = { controllerPopupType = if (controllerPopupType == ControllerPopupType.DanmakuSetting) ControllerPopupType.NONE else ControllerPopupType.DanmakuSetting },
                onToggleDanmaku = { playerKit.onToggleDanmaku() },
                onPopupSkip = { controllerPopupType = if (controllerPopupType == ControllerPopupType.SKIPTrail) ControllerPopupType.NONE else ControllerPopupType.SKIPTrail },
                onSetSpeed = { speed -> playerKit.setSpeed(speed) },         // 设置倍速
                onResetSpeed = {
                    playerKit.setSpeed(1.0f)
                }, // 恢复 1.0x
                casting = castState.casting,
                onSpeedOrCast = {
                    scope.launch {
                        // Reads the live cast state at click time rather than the value from the
                        // last composition.
                        if (playerKit.castState.value.casting) {
                            // While casting, a freshly fetched url is reloaded on the device at
                            // the current local position.
                            val freshUrl = vodDetailViewModel.ensureFreshPlayUrl(maxAgeMs = 3000L, force = true) ?: tempUrl
                            playerKit.tryCastToSelectedDevice(freshUrl, detail.vodName, playerState.positionMs, forceReload = true)
                        } else {
                            val freshUrl = vodDetailViewModel.ensureFreshPlayUrl(maxAgeMs = 5000L, force = true) ?: tempUrl
                            // The ready position is stored in whole seconds by integer division
                            // before casting starts. Example: 95400 ms gives 95.0.
                            playerKit.setPositionResumeOverrideSeconds(((playerState.readyPositionMs / 1000L).toDouble()))
                            playerKit.tryCastToSelectedDevice(freshUrl, detail.vodName, playerState.positionMs, forceReload = false)
                        }
                    }
                },
                onStopCasting = { playerKit.stopCasting() },
                onSaveToHistory = viewHistoryViewModel::updateOrSaveToHistory,
                overlayContent = overlayContent
            )
        }

    }



}


/**
 * Lists the current vod's sources in sort order and passes the chosen source code to
 * onSourceSelected; the active source goes to the item content for display.
 */
@Composable
fun SourceOpt(
    onSourceSelected : (String)->Unit = {},
    model:VodDetailViewModel = hiltViewModel()
){
    val uiState by model.uiState.collectAsState()

    // Empty when no vod is loaded, giving an empty list.
    val items = uiState.currentVod?.vodSources?.sortedBy { it.sort }?.map {
        IOSMenuItem(it.sourceName, it.sourceCode) }?: emptyList()
    val activeSource = uiState.activeSource
    LazyColumn(
        modifier = Modifier
            .clip(RoundedCornerShape(componentsRadius))
            .fillMaxSize()
            .background(dividerColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The key joins code and label, so sources that share a code but have different names stay
        // distinct. Entries equal in both fields would produce duplicate keys, which LazyColumn
        // rejects.
        items(
            items,
            key = { "${it.value}-${it.label}" },
        ){
            // indexOf returns the first equal entry, so the index matches the item's position when
            // entries are distinct.
            SourceOptItemsContent(items, activeSource) { s -> onSourceSelected(s.value) }(this, items.indexOf(it))
        }
    }
}

/**
 * Lists SpeedList and reports the chosen multiplier; the current speed goes to the item content.
 */
@Composable
fun SpeedOpt(
    speed:Float = 1.0f,
    onSpeedSelected : (Float)->Unit = {}
){
    LazyColumn(
        modifier = Modifier
            .clip(RoundedCornerShape(componentsRadius))
            .fillMaxSize()
            .background(dividerColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        items(
            SpeedList.size,
            key = { i -> SpeedList[i].first }
        ) { i ->
            SpeedOptItemsContent(SpeedList, speed) { s -> onSpeedSelected(s.second) }(this, i)
        }
    }
}
/**
 * Edits the skip switch and start/end values and passes updates to onUpdate.
 */
@Composable
fun SkipTrail(
    enabled: Boolean = true,
    start: Int = 0,
    end: Int = 0,
    onUpdate: (enabled: Boolean, Pair<Int, Int>) -> Unit = {_,_ ->}
) {
    // The local switch state is re-seeded from enabled whenever start or enabled changes.
    val skipEnabledState = remember(start, enabled) { mutableStateOf(enabled) }
    val skipEnabled by skipEnabledState
    // Start and end are each reseeded only when their own parameter changes; user edits otherwise
    // persist across recompositions.
    val startState = remember(start) { mutableIntStateOf(start) }
    val endState = remember(end) { mutableIntStateOf(end) }
    // A fixed 300 is passed to both the start and end items.
    val videoDrt = 300

    LazyColumn(
        modifier = Modifier
            .clip(RoundedCornerShape(componentsRadius))
            .fillMaxSize()
            .background(dividerColor)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        item {
            skipTrailEnableItem(
                skipEnabled, onUpdate,
                startState, endState
            )
        }
        item {
            skipTrailDivider()
        }
        item {
            skipTrailStartItem(
                startState,videoDrt, onUpdate,
                skipEnabled, endState
            )
        }
        item { skipTrailDivider() }
        // Unlike the other items, this one receives the switch's MutableState itself, not its
        // current value.
        item {
            SkipTrailItem(
                endState,videoDrt,onUpdate,skipEnabledState,startState
            )(this)
        }

    }
}

/**
 * Area and opacity are copied into local state that is reseeded whenever the incoming value
 * changes; font size is used directly.
 */
@Composable
fun DanmakuSettingPanel(
    fontSize: SinglePlayerManagerViewModel.DanmakuFontSize,
    areaPercent: Float,
    opacityPercent: Float,
    onFontSizeChange: (SinglePlayerManagerViewModel.DanmakuFontSize) -> Unit,
    onAreaChange: (Float) -> Unit,
    onOpacityChange: (Float) -> Unit
) {
    val currentArea = remember(areaPercent) {
        mutableFloatStateOf(areaPercent)
    }
    var currentOpacity by remember(opacityPercent) {
        mutableFloatStateOf(opacityPercent)
    }
    // The order here is the order the font-size choices are shown.
    val fontSizeOptions = listOf(
        "小" to SinglePlayerManagerViewModel.DanmakuFontSize.SMALL,
        "中" to SinglePlayerManagerViewModel.DanmakuFontSize.MEDIUM,
        "大" to SinglePlayerManagerViewModel.DanmakuFontSize.LARGE
    )
    LazyColumn(
        modifier = Modifier
            .clip(RoundedCornerShape(componentsRadius))
            .fillMaxSize()
            .background(dividerColor)
            .padding(contentPadding),
        verticalArrangement =  Arrangement.spacedBy(contentPadding)
        ) {
        item {
            danmakuPreviewItem()
        }
        item {
            danmakuFontSizeItem(fontSizeOptions,fontSize,onFontSizeChange)
        }
        item {
            // Receives the mutable area state, so the item can update the shown value before or
            // apart from onAreaChange.
            with(DanmakuSettingPanelAreaItem(fontSize, currentArea, onAreaChange)) { invoke() }
        }
        item {
            danmakuOpacityItem(currentOpacity, onOpacityChange)
        }

    }
}





/**
 * Maps the screen share to a line count: clamped to 0.2..1, then linear from 4 lines at 0.2 to 40
 * at 1.0, scaled by MEDIUM over the size's factor. Example: area 0.6 and LARGE gives base 22,
 * times 0.8 equals 17.6, rounded to 18. Area 1.0 and SMALL gives 47, clamped to 40.
 */
internal fun estimateDanmakuLines(
    areaPercent: Float,
    size: SinglePlayerManagerViewModel.DanmakuFontSize
): Int {
    val clamped = areaPercent.coerceIn(0.2f, 1f)
    val base = ((clamped - 0.2f) / 0.8f) * 36f + 4f
    val scaleBase = scaleFactor(SinglePlayerManagerViewModel.DanmakuFontSize.MEDIUM)
    val scale = scaleFactor(size)
    return (base * (scaleBase / scale)).roundToInt().coerceIn(4, 40)
}

/**
 * Relative glyph size. A larger factor means fewer lines fit in the same area.
 */
internal fun scaleFactor(size: SinglePlayerManagerViewModel.DanmakuFontSize): Float =
    when (size) {
        SinglePlayerManagerViewModel.DanmakuFontSize.SMALL -> 0.85f
        SinglePlayerManagerViewModel.DanmakuFontSize.MEDIUM -> 1.0f
        SinglePlayerManagerViewModel.DanmakuFontSize.LARGE -> 1.25f
    }


/**
 * Shows the panel for the popup type and does nothing for other types. The hiltViewModel calls
 * here take instances from the nearest store owner, which may differ from the view models passed
 * to VideoPlayerScreen.
 */
@Composable
fun ControlledOverlay(
    speed: Float = 1.0f,
    controllerPopupType: ControllerPopupType,
    onSourceSelected: (String) -> Unit = {},
    onEpisodeSelected: (Int) -> Unit = {},
    onSpeedSelected: (Float) -> Unit = {},

) {
    when (controllerPopupType) {
        ControllerPopupType.SOURCE -> {
            SourceOpt(onSourceSelected = { sc ->
                onSourceSelected(sc)
            })
        }

        ControllerPopupType.EPISODE -> {
            val model: VodDetailViewModel = hiltViewModel()
            val uiState by model.uiState.collectAsState()
            val currVod = uiState.currentVod
            val actSourceCode = uiState.activeSourceCode
            // Uses the same rule as the screen: the matching source, else the first one.
            val activeSource = remember(currVod,actSourceCode) { derivedStateOf {
                uiState.currentVod?.vodSources?.find { it.sourceCode==uiState.activeSourceCode }?:uiState.currentVod?.vodSources?.firstOrNull()
            } }
            val activeNum = uiState.activeNid
            EpisodesHoist(
                Modifier
                    .clip(RoundedCornerShape(componentsRadius))
                    .fillMaxSize()
                    .background(dividerColor),
                activeSource.value,
                activeNum,
                false,
                { ep, _ -> onEpisodeSelected(ep.nid) }
            )
        }

        ControllerPopupType.SPEED -> {
            SpeedOpt(speed, onSpeedSelected)
        }

        ControllerPopupType.SKIPTrail -> {

            val model: SinglePlayerManagerViewModel = hiltViewModel()
            val skipState by model.skipState.collectAsState()
            // Skip values come from the player view model's skipState, and edits go back through
            // updateSkipState.
            SkipTrail(
                enabled = skipState.enabled,
                start = skipState.start,
                end = skipState.end,
                onUpdate = model::updateSkipState
            )
        }

        ControllerPopupType.DanmakuSetting->{
            val model: SinglePlayerManagerViewModel = hiltViewModel()
            val danmakuState by model.danmakuSettingState.collectAsState()

            // Every change goes straight to the player view model, which updates
            // danmakuSettingState and so the panel's inputs.
            DanmakuSettingPanel(
                fontSize = danmakuState.fontSize,
                areaPercent = danmakuState.areaPercent,
                opacityPercent = danmakuState.opacityPercent,
                onFontSizeChange = model::updateDanmakuFontSize,
                onAreaChange = model::updateDanmakuArea,
                onOpacityChange = model::updateDanmakuOpacity,

            )
        }

        else -> {}
    }
}



@Preview
@Composable
fun SourceOptPreview(){
    Nb_mobileTheme(false,false) {
        var visible by remember { mutableStateOf(false) }


    }
}
