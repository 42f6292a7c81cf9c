package com.symetor.player

import android.app.Activity
import android.content.Context
import android.view.View
import com.symetor.player.exo.ExoPlayerImpl
import com.symetor.player.ijk.IJKPlayerImpl

enum class PlayerType { EXO, IJK }

/** Owns the one engine of the chosen type, the URL it has loaded and the view bound to it. */
class VideoPlayerManager(private val context: Context, private val eventBus: PlayerEventBus) {
    var playerType: PlayerType = PlayerType.EXO
        private set
    private var player: IVideoPlayer? = null

    /** The URL the engine has loaded, or null before the first load. */
    var currentUrl: String? = null
        private set

    private fun engine(): IVideoPlayer = player ?: when (playerType) {
        PlayerType.EXO -> ExoPlayerImpl(eventBus)
        PlayerType.IJK -> IJKPlayerImpl(eventBus)
    }.also {
        it.initialize(context, currentUrl)
        player = it
    }

    /** Loads url unless it is the one already loaded. */
    fun loadUrlIfNeeded(url: String) {
        if (url.isBlank() || (url == currentUrl && player != null)) return
        switchSource(url)
    }

    fun switchSource(url: String) {
        val created = player == null
        currentUrl = url
        val engine = engine()
        if (!created) engine.switchSource(url)
    }

    /** Replaces the engine by one of [type]; the loaded URL is loaded again into the new one. */
    fun switchPlayer(type: PlayerType) {
        if (type == playerType) return
        player?.release()
        player = null
        playerType = type
        if (currentUrl != null) engine()
    }

    fun createBoundView(context: Context): View = engine().createBoundView(context)

    fun play() { player?.play() }
    fun pause() { player?.pause() }
    /** Stops playback; the same URL is loaded again by the next [loadUrlIfNeeded]. */
    fun stop() {
        player?.stop()
        currentUrl = null
    }
    fun replay() { player?.replay() }
    fun seekTo(ms: Long) { player?.seekTo(ms) }
    fun setSpeed(speed: Float) { player?.setPlaybackSpeed(speed) }
    fun setVolume(volume: Float) { player?.setVolume(volume) }
    fun adjustBrightness(activity: Activity, level: Float) { player?.adjustBrightness(activity, level) }
    fun isPlaying(): Boolean = player?.isPlaying() ?: false
    fun getDuration(): Long = player?.getDuration() ?: 0L
    fun getCurrentPosition(): Long = player?.getCurrentPosition() ?: 0L
    fun getBufferedPosition(): Long = player?.getBufferedPosition() ?: 0L

    fun release() {
        player?.release()
        player = null
        currentUrl = null
    }
}
