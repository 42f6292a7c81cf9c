/*
 * Wraps an IjkMediaPlayer behind the IVideoPlayer interface and forwards each playback event to
 * the PlayerEventBus through onPlayerStateChanged. initialize must run first: it creates the
 * player, applies its options and listeners, and optionally loads a first source via switchSource.
 * switchSource resets and prepares the player, and the prepared listener starts playback on its
 * own. createBoundView supplies the TextureView surface and aspect-ratio handling, so it should be
 * called after initialize. Its video-size listener and its surface attachment only reach a player
 * that already exists.
 */
package com.symetor.player.ijk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.ui.AspectRatioFrameLayout

import com.symetor.data.player.PlayerOneShot
import com.symetor.player.IVideoPlayer
import com.symetor.player.IVideoPlayerListener
import com.symetor.player.PlayerEventBus

import java.util.concurrent.TimeoutException

import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IJKPlayerImpl(
    private val playerEventBus: PlayerEventBus
) : IVideoPlayer, IVideoPlayerListener {

    /**
     * Null before initialize and after release; every other method goes through safe calls, so on
     * a null player they do nothing or return 0 or false.
     */
    private var ijkPlayer: IjkMediaPlayer? = null
    private var videoHolder: SurfaceHolder? = null
    private var videoSurface: Surface? = null
    private var bufferedPosition: Long = 0L
    /**
     * Holds the last what code seen by the info listener, whether or not a branch below matched
     * it.
     */
    private var state: Int = 0
    private lateinit var appContext: Context

    override fun initialize(
        context: Context,
        url: String?
    ) {
        appContext = context.applicationContext
        ijkPlayer = IjkMediaPlayer().apply {
            // Turns on the MediaCodec hardware decoder; the format options below force the HLS
            // demuxer for every source and limit input to the listed protocols.
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "file,http,https,tcp,tls")
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "iformat", "hls")
            // analyzeduration is in microseconds, so this allows 2 s of stream analysis; probesize
            // allows 50 * 1024 * 1024 = 52428800 bytes.
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 50 * 1024 * 1024L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2)

            setOnPreparedListener { player ->
                bufferedPosition = 0
                // Playback starts as soon as preparation finishes, so play() is not needed after
                // switchSource.
                player.start()
            }

            setOnErrorListener { _, what, extra ->
                Log.d("IjkPlayer Error", "Error: $what, Extra: $extra")
                // Every native error is reported as a TimeoutException, whatever its codes;
                // returning true marks the error as handled.
                onPlayerStateChanged(PlayerOneShot.Error(TimeoutException("PlayError")))
                true
            }

            setOnBufferingUpdateListener { mp, percent ->
                Log.d("IJKPlayer", "缓冲进度: $percent%")
                // Duration is a Long, so the product cannot overflow; 120000 ms at 25 percent
                // gives 30000 ms.
                bufferedPosition = mp.duration * percent / 100
                onPlayerStateChanged(PlayerOneShot.Buffering(percent))
            }

            setOnSeekCompleteListener {
                onPlayerStateChanged(PlayerOneShot.SeekComplete(ijkPlayer?.currentPosition ?: 0))
            }

            setOnInfoListener { _, what, extra ->
                state = what
                when(what){
                    //开始缓冲
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        Log.d("IjkPlayer", "开始缓冲")
                        onPlayerStateChanged(PlayerOneShot.BufferingStart)
                    }
                    //缓冲结束
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        Log.d("IjkPlayer", "缓冲结束")
                        onPlayerStateChanged(PlayerOneShot.BufferingEnd)
                    }
                    //开始播放
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                        Log.d("IjkPlayer", "开始播放")
                        // Prepared is emitted on the first rendered frame rather than in the
                        // prepared listener, when the duration is known.
                        onPlayerStateChanged(PlayerOneShot.Prepared(ijkPlayer?.duration ?: 0L))
                    }
                    //播放错误
                    IMediaPlayer.MEDIA_ERROR_TIMED_OUT -> {
                        Log.d("IjkPlayer", "MEDIA_ERROR_TIMED_OUT")
                        onPlayerStateChanged(PlayerOneShot.Error(TimeoutException("Timeout")))
                    }
                }
                // Returns true for every info code, including ones with no branch above.
                true
            }
        }

        Log.d("IJK ijkPlayer", "Initialized IJKPlayer url: $url")
        if (!url.isNullOrBlank()) {
            switchSource(url)
        }
    }

    override fun play() {
        ijkPlayer?.start()
    }

    override fun pause() {
        ijkPlayer?.pause()
    }

    override fun stop() {
        ijkPlayer?.stop()
        // Reset leaves the player idle, so a source must be set again with switchSource before
        // play works.
        ijkPlayer?.reset()
    }

    override fun hideController() {
    }

    override fun replay() {
        // Seeks to the start and resumes in one call, including after playback has completed.
        ijkPlayer?.seekTo(0)
        ijkPlayer?.start()
    }

    override fun release() {
        // Each step is guarded on its own, so a failing setDisplay still lets release run; nulling
        // the fields makes later calls no-ops.
        try { ijkPlayer?.setDisplay(null) } catch (_: Throwable) {}
        try { ijkPlayer?.release() } catch (_: Throwable) {}
        ijkPlayer = null
        videoHolder = null
    }

    override fun switchSource(url: String) {
        ijkPlayer?.apply {
            // Reset returns a player that has had a source to idle, since a new data source can only
            // be set from that state. A new player is idle already, and a reset would recreate it
            // without the options set in initialize.
            if (dataSource != null) reset()
            val uri = Uri.parse(url)
            val host = uri.host ?: ""
            // Falls back to a fixed agent string when the JVM has no http.agent property.
            val defaultUa = System.getProperty("http.agent") ?: "IjkPlayer/0.8.8 (Android)"
            val headers = hashMapOf(
                "User-Agent" to defaultUa,
                "Referer" to if (host.isNotEmpty()) "http://$host/" else "",
                "Origin" to if (host.isNotEmpty()) "http://$host" else ""
            )
            setDataSource(appContext, uri, headers)
            prepareAsync()
        }
        // Emitted even when no player exists, in which case nothing was loaded.
        onPlayerStateChanged(PlayerOneShot.SourceChanged(url))
    }

    override fun setVolume(volume: Float) {
        ijkPlayer?.setVolume(volume, volume)
    }

    override fun seekTo(ms: Long) {
        ijkPlayer?.seekTo(ms)
    }

    override fun setPlaybackSpeed(speed: Float) {
        // Values outside the range, such as 2.5f, throw IllegalArgumentException before the player
        // is touched.
        require(speed in 0.5f..2.0f) { "Speed must be between 0.5x and 2.0x" }
        ijkPlayer?.setSpeed(speed)
    }

    override fun adjustBrightness(context: Activity, level: Float) {
        require(level in 0.0f..1.0f) { "Brightness level must be between 0.0 and 1.0" }
        // The attributes are changed and assigned back, which makes the window apply them; this
        // affects only this activity's window.
        val layoutParams = context.window.attributes
        layoutParams.screenBrightness = level
        context.window.attributes = layoutParams
    }

    override fun isPlaying(): Boolean {
        return ijkPlayer?.isPlaying ?: false
    }

    override fun getDuration(): Long {
        return ijkPlayer?.duration ?: 0L
    }

    override fun getCurrentPosition(): Long {
        return ijkPlayer?.currentPosition ?: 0L
    }

    override fun getBufferedPosition(): Long {
        return 0
    }

    override fun createBoundView(context: Context): View {
        val root = AspectRatioFrameLayout(context)
        // FIT keeps the whole frame visible and letterboxes the rest.
        root.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // 填充父容器并居中
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            android.view.Gravity.CENTER
        )
        root.layoutParams = lp
        root.setBackgroundColor(Color.TRANSPARENT)

        val textureView = TextureView(context)
        root.addView(textureView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // A new Surface wraps each texture and is attached to whichever player exists at
                // that moment; it is released with the texture.
                videoSurface = Surface(surface).also { ijkPlayer?.setSurface(it) }
            }
            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Detaches the surface from the player before releasing it, so the player never
                // holds a released surface.
                ijkPlayer?.setSurface(null)
                videoSurface?.release()
                videoSurface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        // 根据视频原始宽高、像素宽高比以及当前 ResizeMode 设置宽高比
        ijkPlayer?.setOnVideoSizeChangedListener { _, width, height, sar_num, sar_den ->
            val par = if (sar_num > 0 && sar_den > 0) (width * 1f * sar_num / (sar_den * height)) else (width * 1f / height)
            // 填充模式下忽略像素宽高比，直接使用视频宽高比
            if (root.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) {
                root.setAspectRatio(width * 1f / height)
            } else {
                root.setAspectRatio(par)
            }
        }
        return root
    }

    override fun onPlayerStateChanged(state: PlayerOneShot) {
        // Single exit point for every event; all listeners above reach the bus only through this
        // method.
        playerEventBus.emit(state)
    }
}
