/*
 * Builds the player's control layer as one Box whose children stack in order: gesture zones, the
 * error or casting panel, the HUD, the top bar, the bottom bar, the fullscreen options, the lock
 * layer and the popup. Visibility lives in remembered states (visible, locked, userInteracting,
 * suppressAutoHideUntil, hideJob) that are handed to the gesture handlers, bars and auto-hide
 * helpers alike. Any control that acts on the player restarts or holds off the hide countdown
 * through kick or suspendAutoHide. Measured bar heights and the container width flow back through
 * size callbacks into layout and seek handling.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.symetor.ui.clips

import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.symetor.data.player.PlayerState
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.ui.theme.darkNormalButtonBgColor
import com.symetor.ui.theme.typographic
import kotlinx.coroutines.Job

/**
 * The player's controls over the video: gestures (tap to show/hide, long-press 2x, brightness on
 * the left, seek in the middle, volume on the right), top bar, bottom bar with progress, the
 * fullscreen option row, the lock, the gesture HUD, the error and casting layers and the popup.
 * While it is shown, the playback position of [mediaItem] is saved to history every second.
 */
@Composable
fun VideoControllerScaffold(
    errMsg: String?,
    resizeMode: Int,
    mediaItem: VodViewHistoryEntity,
    playerState: PlayerState,
    fullScreen: Boolean,
    danmakuEnabled: Boolean,
    onDismissPopup: () -> Unit,
    onBack: () -> Unit,
    onBackPressed: () -> Unit,
    onFullScreenToggle: () -> Unit,
    onToggleResizeMode: () -> Unit,
    onRetry: () -> Unit,
    onSeek: (Long) -> Unit,
    onReloadUrl: () -> Unit,
    onPopupSource: () -> Unit,
    onPopupSpeed: () -> Unit,
    onPopupEpisode: () -> Unit,
    onPopupDanmaku: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onPopupSkip: () -> Unit,
    onSetSpeed: (Float) -> Unit,
    onResetSpeed: () -> Unit,
    casting: Boolean,
    onSpeedOrCast: () -> Unit,
    onStopCasting: () -> Unit,
    onSaveToHistory: (VodViewHistoryEntity) -> Unit,
    overlayContent: (@Composable BoxScope.() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // The controls hide after 4 s without input, and every hide helper gets this same value, so
    // all paths share one delay.
    val autoHideMillis = 4000L
    val visible = remember { mutableStateOf(true) }
    val locked = remember { mutableStateOf(false) }
    val userInteracting = remember { mutableStateOf(false) }
    // A wall-clock time in ms. Its start value of 0 makes the time test in shouldSuppressAutoHide
    // false from the beginning.
    val suppressAutoHideUntil = remember { mutableLongStateOf(0L) }
    val hideJob = remember { mutableStateOf<Job?>(null) }
    val hudHideJob = remember { mutableStateOf<Job?>(null) }
    val hud = remember { mutableStateOf<GestureHud?>(null) }
    val topBarHeightPx = remember { mutableIntStateOf(0) }
    val bottomBarHeightPx = remember { mutableIntStateOf(0) }
    val containerWidthPx = remember { mutableStateOf(0) }
    // These seek-drag states are owned here but handed to CenterDragSeekHandler. A non-null
    // seekingPreviewMs is what this function treats as a drag in progress.
    val centerDragAccumPx = remember { mutableFloatStateOf(0f) }
    val seekBaseStartMs = remember { mutableLongStateOf(0L) }
    val lastSeekDeltaMs = remember { mutableLongStateOf(0L) }
    val seekingPreviewMs = remember { mutableStateOf<Long?>(null) }
    val overlayBounds = remember { mutableStateOf(Rect.Zero) }
    // Popup content turns off the gesture zones and sends taps to the dismiss layer instead.
    val anyOverlayVisible = overlayContent != null
    val activity = LocalActivity.current
    val context = LocalContext.current
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Locking hides the bars even while visible is true; only the lock layer, which checks visible
    // or locked, stays up.
    val showControls = visible.value && !locked.value

    // History: the loop samples the latest state once a second for as long as this item is shown.
    val latestPlayerState = rememberUpdatedState<PlayerState?>(playerState)
    val saveToHistory by rememberUpdatedState(onSaveToHistory)
    // The effect is keyed on mediaItem only, so a new item restarts the loop. The position and
    // duration passed in are the values at launch; later state is read through latestPlayerState.
    LaunchedEffect(mediaItem) {
        // HistorySaveLoop returns a function of the effect's CoroutineScope, which is invoked at
        // once with this.
        HistorySaveLoop(playerState.positionMs, playerState.durationMs, mediaItem, latestPlayerState) { saveToHistory(it) }(this)
    }
    // Starting playback arms the hide timer; pausing keeps the controls up.
    LaunchedEffect(playerState.playing) {
        // playing is the only key, so showing or hiding the controls does not rerun this; those
        // paths call kick instead.
        scope.rearmHideTimer(playerState.playing, hideJob, visible, locked, userInteracting, autoHideMillis)
    }
    // kick cancels any pending hide and starts a new autoHideMillis countdown. It runs after
    // play/pause, the end of a seek and the fullscreen option taps.
    val kick = { kickAutoHide(scope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis) }
    // The seek handler reads the position when a drag starts, so it is rebuilt with the position
    // except while a drag runs.
    val seekKey = if (seekingPreviewMs.value != null) -1L else playerState.positionMs

    // anyOverlayVisible reaches the tap handler as a plain value, so it must be a key for a change
    // to rebuild the handler.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { containerWidthPx.value = it.width }
            .pointerInput(
                locked.value, anyOverlayVisible,
                TapGestureHandler(
                    locked, anyOverlayVisible, onSetSpeed, onResetSpeed, userInteracting, suppressAutoHideUntil,
                    hideJob, hudHideJob, hud, scope, visible, autoHideMillis,
                )
            )
    ) {
        // These zones are removed while locked or while a popup is open, so no drag can change
        // brightness, position or volume then.
        if (!locked.value && !anyOverlayVisible) {
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().pointerInput(
                        activity, BrightnessDragHandler(activity, suppressAutoHideUntil, hideJob, scope, hud, hudHideJob)
                    )
                )
                // Duration is also a key, because the handler takes durationMs as a value and a
                // new duration has to rebuild it.
                Box(
                    Modifier.weight(1f).fillMaxHeight().pointerInput(
                        seekKey, playerState.durationMs,
                        CenterDragSeekHandler(
                            anyOverlayVisible, playerState.positionMs, playerState.durationMs, locked, centerDragAccumPx,
                            seekBaseStartMs, lastSeekDeltaMs, seekingPreviewMs, userInteracting, suppressAutoHideUntil,
                            hideJob, hudHideJob, hud, onSeek, scope, visible, autoHideMillis, containerWidthPx,
                        )
                    )
                )
                Box(
                    Modifier.weight(1f).fillMaxHeight().pointerInput(
                        audioManager, VolumeDragHandler(audioManager, suppressAutoHideUntil, hideJob, scope, hud, hudHideJob)
                    )
                )
            }
        }

        // An error takes priority over casting: with both set, only the retry and change-source
        // panel shows.
        if (!errMsg.isNullOrEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                OverlayTextContent(errMsg)()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val colors = ButtonDefaults.buttonColors(containerColor = darkNormalButtonBgColor)
                    Button(onClick = onRetry, colors = colors, content = RetryLabel)
                    Button(onClick = onPopupSource, colors = colors, content = ChangeSourceLabel)
                }
            }
        } else if (casting) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                OverlayTextContent("投屏中")()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onSpeedOrCast, content = CastIcon)
                    TextButton(onClick = onStopCasting) { Text("退出投屏", color = Color.White) }
                }
            }
        }

        // The HUD is centered above the error and casting panels and shows while hud is non-null;
        // showHud clears it on its own timer.
        hud.value?.let { shown ->
            Box(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))) {
                OverlayTextContent(shown.text)()
            }
        }

        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // TopBarVisibilityContent returns a composable that takes the AnimatedVisibilityScope,
            // and it is called here with this.
            TopBarVisibilityContent(
                topBarHeightPx, fullScreen, mediaItem, onBack, onToggleResizeMode, scope, autoHideMillis,
                onFullScreenToggle, onSpeedOrCast, visible, locked, userInteracting, suppressAutoHideUntil, hideJob, resizeMode,
            )(this)
        }

        AnimatedVisibility(visible = showControls, modifier = Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
            // Play/pause is wired to onRetry, and then the countdown restarts. A seek start marks
            // the user as interacting and holds off auto-hide for 1.5 s. The seek end seeks,
            // clears that mark and calls kick.
            MiniController(
                playing = playerState.playing,
                onPlayPause = { onRetry(); kick() },
                positionMs = playerState.positionMs,
                durationMs = playerState.durationMs,
                bufferedMs = playerState.bufferedMs,
                onSeekTo = { ms ->
                    onSeek(ms)
                    userInteracting.value = false
                    kick()
                },
                onSeekStart = {
                    userInteracting.value = true
                    suspendAutoHide(suppressAutoHideUntil, hideJob, 1500L)
                },
                onToggleFullscreen = onFullScreenToggle,
                onMeasured = { bottomBarHeightPx.intValue = it },
            )
        }

        // Fullscreen options above the bottom bar; each opens its popup.
        if (fullScreen) {
            // The options row is padded by the mini bar's measured height so it sits just above
            // the bar. Until the first measurement the height is 0 px and the row starts at the
            // bottom edge.
            val bottomPad = with(LocalDensity.current) { bottomBarHeightPx.intValue.toDp() }
            AnimatedVisibility(
                visible = showControls,
                modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = bottomPad),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Wraps a popup opener so it also restarts the countdown; for example,
                    // option(onPopupSpeed) opens the speed popup and then calls kick.
                    val option: (() -> Unit) -> () -> Unit = { open -> { open(); kick() } }
                    TextButton(onClick = option(onPopupSource), content = PlaySourceLabel)
                    TextButton(onClick = option(onPopupSpeed), content = SpeedLabel)
                    TextButton(onClick = option(onPopupEpisode)) { with(PlayerSelectTextButton) { invoke() } }
                    TextButton(onClick = option(onPopupSkip), content = OpeningEndingLabel)
                    TextButton(onClick = option(onPopupDanmaku)) { Text("弹幕设置", color = Color.White) }
                    DanmakuEnableButton(danmakuEnabled) { onToggleDanmaku() }
                }
            }
        }

        // Only fullscreen pads the lock layer by the safeDrawing insets; inline the padding is
        // zero.
        val safeInsets = if (fullScreen) WindowInsets.safeDrawing.asPaddingValues() else PaddingValues(0.dp)
        // The layer is visible when either flag is set, so it stays up while locked even though
        // showControls is false.
        AnimatedVisibility(
            visible = visible.value || locked.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            with(
                ControllerScaffoldContent(
                    safeInsets, scope, autoHideMillis, locked, visible, userInteracting, suppressAutoHideUntil, hideJob,
                )
            ) { invoke() }
        }

        // The key is the overlayBounds state object, which never changes, so the tap handler is
        // installed once and reads the latest bounds through that state.
        if (overlayContent != null) {
            // Taps outside the popup close it.
            Box(Modifier.fillMaxSize().pointerInput(overlayBounds, OverlayTapHandler(onDismissPopup, overlayBounds))) {
                // The popup takes the right 40% of the width at full height. Its bounds, relative
                // to the full-size box, are what the tap handler tests against.
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .fillMaxWidth(0.4f)
                        .onGloballyPositioned { overlayBounds.value = it.boundsInParent() },
                    content = overlayContent,
                )
            }
        }
    }
}

/** The bar across the top: back, title, then the actions. */
@Composable
internal fun TopOverlayBar(
    title: String,
    visible: Boolean,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // When not visible, nothing is composed, so the actions' remembered state is dropped.
    if (!visible) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = BackIcon)
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = typographic.titleSmall,
        )
        // The actions come after the weighted title, so they keep their own width while the title
        // shrinks and ellipsizes.
        actions()
    }
}

/**
 * Time, seek bar (over the buffered bar) and duration. Dragging calls onSeekStart once, then
 * onSeekFinish with the chosen position when the drag ends.
 */
@Composable
fun ProgressRow(
    modifier: Modifier = Modifier,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    onSeekTo: (Long) -> Unit,
    onSeekStart: () -> Unit,
    onSeekFinish: (Long) -> Unit = onSeekTo,
) {
    // Non-null only during a slider drag. While set, it replaces the player position, so incoming
    // position updates do not move the thumb under the finger.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // A negative duration counts as 0, which disables the slider and shows 0:00.
    val total = durationMs.coerceAtLeast(0L)
    // For example, position 30,000 ms of 120,000 gives 0.25, and a position past the end clamps to
    // 1.
    val fraction = dragFraction ?: if (total > 0) (positionMs.toFloat() / total).clamp01() else 0f
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The left time comes from the fraction, so during a drag it shows the target; for
        // example, 0.5 of 120,000 ms shows 2:00.
        Text(formatTime((fraction * total).toLong()), color = Color.White, style = typographic.labelSmall)
        Box(Modifier.weight(1f).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            // The buffer bar is drawn under the slider, whose inactive track is transparent so
            // this bar shows through.
            LinearProgressIndicator(
                progress = { if (total > 0) (bufferedMs.toFloat() / total).clamp01() else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.4f),
                trackColor = darkNormalButtonBgColor,
            )
            // The first onValueChange of a drag, with dragFraction still null, calls onSeekStart;
            // later ones only move the thumb, and no seek happens until the finish. On finish the
            // fraction becomes a time, for example 0.75 of 200,000 ms seeks to 150,000.
            // dragFraction is then reset so the player position takes over again.
            Slider(
                value = fraction,
                onValueChange = {
                    if (dragFraction == null) onSeekStart()
                    dragFraction = it
                },
                onValueChangeFinished = {
                    dragFraction?.let { onSeekFinish((it * total).toLong()) }
                    dragFraction = null
                },
                enabled = total > 0,
                colors = SliderDefaults.colors(activeTrackColor = Color.White, inactiveTrackColor = Color.Transparent),
                thumb = SliderThumb,
            )
        }
        Text(formatTime(total), color = Color.White, style = typographic.labelSmall)
    }
}
