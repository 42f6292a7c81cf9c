/*
 * Sets the contract every playback engine fulfils: lifecycle calls, source switching, playback
 * controls, position queries and a View that shows the video. A listener separately receives
 * PlayerOneShot state changes.
 */
package com.symetor.player

import android.app.Activity
import android.content.Context
import android.view.View
import com.symetor.data.player.PlayerOneShot

/** One playback engine (ExoPlayerImpl or IJKPlayerImpl). */
interface IVideoPlayer {
    fun initialize(context: Context, url: String?)
    fun play()
    fun pause()
    fun stop()
    fun replay()
    fun release()
    fun hideController()
    fun switchSource(url: String)
    fun setVolume(volume: Float)
    fun seekTo(ms: Long)
    fun setPlaybackSpeed(speed: Float)
    fun adjustBrightness(context: Activity, level: Float)
    fun isPlaying(): Boolean
    fun getDuration(): Long
    fun getCurrentPosition(): Long
    fun getBufferedPosition(): Long
    fun createBoundView(context: Context): View
}

interface IVideoPlayerListener {
    fun onPlayerStateChanged(state: PlayerOneShot)
}
