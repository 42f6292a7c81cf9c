package com.symetor.ui.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import com.symetor.agent.NavigationEvent
import com.symetor.cast.CastDevice
import com.symetor.cast.CastManager
import com.symetor.config.Route
import com.symetor.cast.CastState
import com.symetor.data.player.PlayerOneShot
import com.symetor.data.player.PlayerState
import com.symetor.data.vmodel.VodDetail
import com.symetor.player.PlayerEventBus
import com.symetor.player.PlayerType
import com.symetor.player.VideoPlayerManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The page's one player: its engine, events, state, settings and casting. */
@HiltViewModel
class SinglePlayerManagerViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val castManager: CastManager,
    private val navigationBus: NavigationBus,
) : ViewModel() {

    enum class DanmakuFontSize { SMALL, MEDIUM, LARGE }

    data class DanmakuSettingState(
        val fontSize: DanmakuFontSize = DanmakuFontSize.MEDIUM,
        /** Share of the video height danmaku may use, 0.2..1. */
        val areaPercent: Float = 0.6f,
        val opacityPercent: Float = 1f,
    )

    /** Skip the first [start] and the last [end] seconds of each episode. */
    data class SkipState(val enabled: Boolean = false, val start: Int = 0, val end: Int = 0)

    val playerEventBus = PlayerEventBus()
    val videoPlayerManager = VideoPlayerManager(context, playerEventBus)

    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val _danmakuSettingState = MutableStateFlow(DanmakuSettingState())
    val danmakuSettingState: StateFlow<DanmakuSettingState> = _danmakuSettingState.asStateFlow()

    private val _skipState = MutableStateFlow(SkipState())
    val skipState: StateFlow<SkipState> = _skipState.asStateFlow()

    private val _playerType = MutableStateFlow(videoPlayerManager.playerType)
    val playerType: StateFlow<PlayerType> = _playerType.asStateFlow()

    private val _resizeMode = MutableStateFlow(AspectRatioFrameLayout.RESIZE_MODE_FIT)
    val resizeMode: StateFlow<Int> = _resizeMode.asStateFlow()

    val castState: StateFlow<CastState> = castManager.castState
    val castDevices: StateFlow<List<CastDevice>> = castManager.devices

    private var tickerJob: Job? = null
    private var resumeOverrideSeconds: Double? = null
    /** Set once the end skip has ended the current item, so it ends it only once. */
    private var endSkipped = false

    init {
        viewModelScope.launch { playerEventBus.events.collect { reduce(it) } }
    }

    private fun reduce(event: PlayerOneShot) {
        when (event) {
            is PlayerOneShot.Prepared -> {
                val duration = event.durationMs.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0L
                _playerState.update {
                    it.copy(
                        playbackState = Player.STATE_READY, durationMs = duration,
                        readyPositionMs = videoPlayerManager.getCurrentPosition(),
                    )
                }
                val skip = _skipState.value
                if (skip.enabled && skip.start > 0 && videoPlayerManager.getCurrentPosition() < skip.start * 1000L) {
                    videoPlayerManager.seekTo(skip.start * 1000L)
                }
            }
            is PlayerOneShot.Buffering, PlayerOneShot.BufferingStart ->
                _playerState.update { it.copy(playbackState = Player.STATE_BUFFERING) }
            PlayerOneShot.BufferingEnd -> _playerState.update { it.copy(playbackState = Player.STATE_READY) }
            PlayerOneShot.Idled, is PlayerOneShot.Error ->
                _playerState.update { it.copy(playbackState = Player.STATE_IDLE, playing = false) }
            PlayerOneShot.Completed -> _playerState.update { it.copy(playbackState = Player.STATE_ENDED, playing = false) }
            is PlayerOneShot.PlayingChanged -> _playerState.update { it.copy(playing = event.playing) }
            is PlayerOneShot.SeekComplete ->
                _playerState.update { it.copy(positionMs = event.positionMs, readyPositionMs = event.positionMs) }
            is PlayerOneShot.SourceChanged -> {
                endSkipped = false
                _playerState.update { it.copy(positionMs = 0L, durationMs = 0L, bufferedMs = 0L, readyPositionMs = 0L) }
            }
            PlayerOneShot.RenderFirst, PlayerOneShot.ForcePause -> {}
        }
    }

    /** Called when the page opens: progress is followed from then on. */
    fun onInit() = startProgressTicker()

    /** A new source was picked: playback of the old one stops until its URL arrives. */
    fun onVodUrl(url: String) = onPause()

    private fun tick() {
        val m = videoPlayerManager
        val duration = m.getDuration().takeIf { it > 0 && it != C.TIME_UNSET }
        val position = m.getCurrentPosition()
        _playerState.update {
            it.copy(
                positionMs = position, bufferedMs = m.getBufferedPosition(),
                durationMs = duration ?: it.durationMs, playing = m.isPlaying(),
                readyPositionMs = if (it.playbackState == Player.STATE_READY) position else it.readyPositionMs,
            )
        }
        val s = _playerState.value
        val skip = _skipState.value
        if (skip.enabled && skip.end > 0 && s.durationMs > 0 && !endSkipped &&
            s.positionMs >= s.durationMs - skip.end * 1000L && s.positionMs > skip.start * 1000L
        ) {
            endSkipped = true
            videoPlayerManager.pause()
            playerEventBus.emit(PlayerOneShot.Completed)
        }
    }

    fun startProgressTicker() {
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            while (isActive) {
                tick()
                delay(500L)
            }
        }
    }

    /** Reads the position now and keeps the ticker running. */
    fun forceProgressTicker() {
        tick()
        startProgressTicker()
    }

    fun stopProgressTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    fun onPause() {
        videoPlayerManager.pause()
        _playerState.update { it.copy(playing = false) }
    }

    /** Play/pause; after an error or a stop the loaded URL is loaded again. */
    fun onPlayPause() {
        val m = videoPlayerManager
        val url = m.currentUrl
        when {
            _playerState.value.playbackState == Player.STATE_IDLE && url != null -> m.switchSource(url)
            _playerState.value.playbackState == Player.STATE_ENDED -> m.replay()
            m.isPlaying() -> onPause()
            else -> m.play()
        }
    }

    fun setSpeed(speed: Float) {
        videoPlayerManager.setSpeed(speed)
        _playerState.update { it.copy(speed = speed) }
    }

    fun onToggleDanmaku() = _playerState.update { it.copy(danmakuEnabled = !it.danmakuEnabled) }

    fun updateDanmakuFontSize(size: DanmakuFontSize) = _danmakuSettingState.update { it.copy(fontSize = size) }

    fun updateDanmakuArea(percent: Float) = _danmakuSettingState.update { it.copy(areaPercent = percent.coerceIn(0.2f, 1f)) }

    fun updateDanmakuOpacity(percent: Float) = _danmakuSettingState.update { it.copy(opacityPercent = percent.coerceIn(0f, 1f)) }

    fun updateSkipState(enabled: Boolean, range: Pair<Int, Int>) {
        _skipState.value = SkipState(enabled, range.first, range.second)
    }

    /** Fit and fill take turns. */
    fun toggleResize() = _resizeMode.update {
        if (it == AspectRatioFrameLayout.RESIZE_MODE_FIT) AspectRatioFrameLayout.RESIZE_MODE_FILL
        else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    /** Makes the engine the one of [type]; what was loaded plays on in the new engine. */
    fun switchPlayerIfNeeded(type: PlayerType) {
        if (videoPlayerManager.playerType != type) {
            videoPlayerManager.switchPlayer(type)
            videoPlayerManager.setSpeed(_playerState.value.speed)
        }
        _playerType.value = type
    }

    /** Saves the current position to the history at once (on completion, on error). */
    fun reportHistoryNow(vodDetailViewModel: VodDetailViewModel, detail: VodDetail?) {
        if (detail?.vodId.isNullOrEmpty()) return
        val pos = videoPlayerManager.getCurrentPosition().takeIf { it > 0 } ?: _playerState.value.positionMs
        vodDetailViewModel.recordHistoryPlaybackPosition(pos)
    }

    /** The next cast starts at these seconds instead of the position it is given. */
    fun setPositionResumeOverrideSeconds(seconds: Double) {
        resumeOverrideSeconds = seconds
    }

    /**
     * Casts [url] to the chosen device (local playback then pauses); false when none is chosen (the
     * cast page is opened to choose one) or the device refused. The same URL already casting is not
     * sent again unless [forceReload].
     */
    suspend fun tryCastToSelectedDevice(url: String, title: String?, positionMs: Long, forceReload: Boolean): Boolean {
        val st = castManager.castState.value
        if (st.targetId == null) {
            // No device chosen yet: the cast page picks one, and casting starts once it is chosen.
            navigationBus.emit(NavigationEvent.NavigateTo(Route.Cast()))
            return false
        }
        if (url.isBlank()) return false
        if (st.casting && st.lastUrl == url && !forceReload) return true
        val startMs = resumeOverrideSeconds?.let { (it * 1000).toLong() } ?: positionMs
        resumeOverrideSeconds = null
        // In the view model's scope: the player's effect restarts when `connecting` changes, and the
        // cast must still end and settle castState.
        val ok = viewModelScope.async { castManager.cast(url, title.orEmpty(), startMs) }.await()
        if (ok) playerEventBus.emit(PlayerOneShot.ForcePause)
        return ok
    }

    suspend fun retryCast(url: String, title: String?, seekMs: Long): Boolean =
        tryCastToSelectedDevice(url, title, seekMs, forceReload = true)

    suspend fun searchCastDevices() = castManager.search()

    fun selectCastDevice(device: CastDevice) = castManager.select(device)

    fun stopCasting() {
        viewModelScope.launch { castManager.stop() }
    }

    override fun onCleared() {
        stopProgressTicker()
        videoPlayerManager.release()
    }
}
