package com.symetor.data.player

import androidx.media3.common.Player

/** What the player shows: media3 playback state constants are used for both engines. */
data class PlayerState(
    val playbackState: Int = Player.STATE_IDLE,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val bufferedMs: Long = 0L,
    val danmakuEnabled: Boolean = true,
    val playing: Boolean = false,
    val speed: Float = 1.0f,
    /** Where the last seek landed, or the position last seen while ready (buffering and idle leave it). */
    val readyPositionMs: Long = 0L,
)
