/*
 * Wraps a Media3 ExoPlayer behind IVideoPlayer and forwards its playback callbacks as
 * PlayerOneShot events onto the injected PlayerEventBus. initialize must run first: it builds the
 * player on an OkHttp-backed media source, optionally loads and auto-starts the URL, creates the
 * internal PlayerView and registers the listener that maps ExoPlayer callbacks to events. Control
 * and query calls use the stored player through safe calls, so they do nothing or return defaults
 * before then. hideController, however, needs playerView, which exists only after initialize, and
 * createBoundView attaches another inflated view to the same player.
 */
package com.symetor.player.exo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.nb_android.R
import com.symetor.agent.HiltRequestModule
import com.symetor.data.player.PlayerOneShot
import com.symetor.player.IVideoPlayer
import com.symetor.player.IVideoPlayerListener
import com.symetor.player.PlayerEventBus
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient

class ExoPlayerImpl(private val playerEventBus: PlayerEventBus) : IVideoPlayer, IVideoPlayerListener {
  /**
   * Shared by every media source built in initialize; the 15-second connect and read timeouts
   * bound how long a stalled request waits before failing.
   */
  private val okHttpClient: OkHttpClient = HiltRequestModule.okHttpClientBuilder()
						   .connectTimeout(15L, TimeUnit.SECONDS)
						   .readTimeout(15L, TimeUnit.SECONDS)
						   .build()
  /**
   * Stays null until initialize assigns it, which is why the methods below use safe calls and fall
   * back to 0 or false.
   */
  private var exoPlayer: ExoPlayer? = null
  private lateinit var playerView: PlayerView

  override fun initialize(context: Context, url: String?) {
	// The 3000 ms live target offset asks live streams to play about three seconds behind the live
	// edge; the empty anonymous subclass keeps the default error policy's behavior.
	val mediaSourceFactory = DefaultMediaSourceFactory(OkHttpDataSource.Factory(okHttpClient))
	  .setLiveTargetOffsetMs(3_000)
	  .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy() {})
	// PREFER mode picks extension renderers over built-in ones when both can handle a format.
	val renderersFactory = DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
	val trackSelector = DefaultTrackSelector(context)

	val player = ExoPlayer.Builder(context)
	  .setMediaSourceFactory(mediaSourceFactory)
	  .setRenderersFactory(renderersFactory)
	  .setTrackSelector(trackSelector)
	  .build()

	// ✅ URL Check
	if (url != null) {
	  // An empty URL still builds the player, just without media and without the warning the null
	  // case logs.
	  if (url.isNotEmpty()) {
		// Plain substring match, so a URL with "m3u8" anywhere, even in a query value, is forced
		// to the HLS MIME type; others let the factory infer the type from the URI.
		val isM3U8 = url.contains("m3u8")
		val mediaItem = if (isM3U8)
		  MediaItem.Builder()
			.setUri(url)
			.setMimeType(MimeTypes.APPLICATION_M3U8)
			.build()
		else
		  MediaItem.fromUri(url)

		player.setMediaItem(mediaItem)
		player.prepare()
		player.playWhenReady = true
	  }
	} else {
	  Log.w("ExoPlayer", "URL is null, skipping media setup.")
	}
	// Assigned before the view and listener are set up, since both read this field.
	exoPlayer = player

	playerView = PlayerView(context).apply {
	  this.player = exoPlayer

	  setKeepContentOnPlayerReset(true)
	  resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
	  setShutterBackgroundColor(Color.BLACK)
	  controllerAutoShow = false
	  controllerShowTimeoutMs=3000
	  useController = true

	}

	// Every callback funnels through onPlayerStateChanged, so the bus sees events in the order
	// ExoPlayer reports them.
	exoPlayer?.addListener(object : Player.Listener {
	  override fun onPlaybackStateChanged(state: Int) {
		when (state) {
		  Player.STATE_IDLE -> {
			Log.d("ExoPlayer", "播放器空闲中")
			onPlayerStateChanged(PlayerOneShot.Idled)
		  }

		  Player.STATE_BUFFERING -> {
			// Sampled once when buffering starts; the percentage is not refreshed while buffering
			// continues.
			val bufferProgress = exoPlayer?.bufferedPercentage ?: 0
			Log.d("ExoPlayer", "缓冲中")
			onPlayerStateChanged(PlayerOneShot.Buffering(bufferProgress))
		  }
		  Player.STATE_READY -> {
			Log.d("ExoPlayer", "已准备好播放")
			// The player reports C.TIME_UNSET rather than a length when duration is unknown, as
			// with live streams.
			onPlayerStateChanged(PlayerOneShot.Prepared(exoPlayer?.duration ?: 0L))
		  }

		  Player.STATE_ENDED -> {
			Log.d("ExoPlayer", "播放结束")
			onPlayerStateChanged(PlayerOneShot.Completed)
		  }
		}
	  }

	  override fun onIsPlayingChanged(isPlaying: Boolean) {
		onPlayerStateChanged(PlayerOneShot.PlayingChanged(isPlaying))
	  }

	  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
		// Items without a local configuration return early and emit no event.
		val uri = mediaItem?.localConfiguration?.uri?.toString() ?: return
		Log.d("ExoPlayer", "SourceChanged: $uri (reason=$reason)")
		onPlayerStateChanged(PlayerOneShot.SourceChanged(uri))
	  }

	  override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
		// Only seeks emit SeekComplete; auto-transitions and other discontinuities are ignored.
		if (reason == Player.DISCONTINUITY_REASON_SEEK) {
		  Log.d("ExoPlayer", "Seek 完成，跳到 ${newPosition.positionMs} ms")
		  onPlayerStateChanged(PlayerOneShot.SeekComplete(newPosition.positionMs))
		}
	  }

	  override fun onRenderedFirstFrame() {
		Log.d("ExoPlayer", "First frame rendered")
		onPlayerStateChanged(PlayerOneShot.RenderFirst)
	  }

	  override fun onSurfaceSizeChanged(width: Int, height: Int) {
		Log.d("ExoPlayer", "Surface size changed: ${width}x${height}")
	  }
	  override fun onVideoSizeChanged(videoSize: VideoSize) {
		// Example: 1920x1080 gives about 1.78, so FIXED_WIDTH; 1080x1920 (0.56) and a square 1.0
		// fall to FIXED_HEIGHT. This replaces the FIT mode set above, on playerView only.
		val aspectRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
		if (aspectRatio > 1) {
		  playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
		} else {
		  playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
		}
	  }

	  override fun onPlayerError(error: PlaybackException) {
		Log.e("ExoPlayer", "Playback error: ${error.message}", error)
		exoPlayer?.playWhenReady =false
		exoPlayer?.stop()
		// Any playback error, whatever its cause, reaches subscribers wrapped as a
		// TimeoutException carrying only the message text.
		onPlayerStateChanged(PlayerOneShot.Error(TimeoutException(error.message.toString())))
	  }
	})
  }

  override fun play() {
	exoPlayer?.playWhenReady = true
  }

  override fun pause() {
	exoPlayer?.playWhenReady = false
  }

  override fun stop() {
	exoPlayer?.stop()
  }

  override fun replay() {
	exoPlayer?.seekTo(0)
	play()
  }

  override fun release() {
	// Exceptions from release are swallowed, and the field keeps pointing at the released
	// instance.
	runCatching {
	  exoPlayer?.release()
	}
  }

  override fun hideController() {
	// Only turns off automatic showing; it does not hide a controller already on screen.
	playerView.controllerAutoShow = false
  }

  /**
   * Halts playback, swaps in the new item with the same m3u8 test as initialize, then prepares and
   * resumes; a no-op before initialize.
   */
  override fun switchSource(url: String) {
	exoPlayer?.apply {
	  playWhenReady = false
	  pause()

	  val isM3U8 = url.contains("m3u8")
	  val mediaItem = if (isM3U8)
		MediaItem.Builder()
		  .setUri(url)
		  .setMimeType(MimeTypes.APPLICATION_M3U8)
		  .build()
	  else
		MediaItem.fromUri(url)

	  setMediaItem(mediaItem)
	  prepare()
	  playWhenReady = true
	  play()
	}
  }

  override fun setVolume(volume: Float) {
	// Clamped to 0..1, so 1.5 becomes 1.0.
	exoPlayer?.volume = volume.coerceIn(0f, 1f)
  }

  override fun seekTo(ms: Long) {
	exoPlayer?.seekTo(ms)
  }

  override fun setPlaybackSpeed(speed: Float) {
	// Example: 3.0 becomes 2.0 and 0.25 becomes 0.5.
	exoPlayer?.setPlaybackSpeed(speed.coerceIn(0.5f, 2f))// 限制速度
  }

  override fun adjustBrightness(context: Activity, level: Float) {
	val layoutParams = context.window.attributes
	// Sets only this window's brightness, clamped to 0..1.
	layoutParams.screenBrightness =  level.coerceIn(0f,1f)
	context.window.attributes = layoutParams
  }

  override fun isPlaying(): Boolean {
	return exoPlayer?.isPlaying ?: false
  }

  override fun getDuration(): Long {
	return exoPlayer?.duration ?: 0
  }

  override fun getCurrentPosition(): Long {
	return exoPlayer?.currentPosition ?: 0
  }

  override fun getBufferedPosition(): Long {
	return exoPlayer?.bufferedPosition ?: 0
  }

  override fun createBoundView(context: Context): View {
	// Inflates a fresh layout on each call; the view takes whatever exoPlayer holds at call time,
	// so calling before initialize leaves it without a player.
	val view = View.inflate(context, R.layout.view_player_texture, null)
	  .findViewById<PlayerView>(R.id.player_view)!!
	return view.apply {
		 useController = false
		 isFocusable=false
		 isFocusableInTouchMode=false
		 isClickable=false
		 player = exoPlayer
		 setShutterBackgroundColor(Color.BLACK)
		 setKeepContentOnPlayerReset(true)
		 setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
	}
  }

  override fun onPlayerStateChanged(state: PlayerOneShot) {
	// Sole path from the listener callbacks to the event bus.
	playerEventBus.emit(state)
  }
}
