package com.symetor.data.player

/** One-shot events the players (ExoPlayerImpl, IJKPlayerImpl) put on the PlayerEventBus. */
sealed class PlayerOneShot {
    data object Idled : PlayerOneShot()
    data class Buffering(val percent: Int) : PlayerOneShot()
    data class Prepared(val durationMs: Long) : PlayerOneShot()
    data object Completed : PlayerOneShot()
    data class PlayingChanged(val playing: Boolean) : PlayerOneShot()
    data class SourceChanged(val url: String) : PlayerOneShot()
    data class SeekComplete(val positionMs: Long) : PlayerOneShot()
    data object RenderFirst : PlayerOneShot()
    data class Error(val error: Throwable) : PlayerOneShot()
    data object BufferingStart : PlayerOneShot()
    data object BufferingEnd : PlayerOneShot()
    /** Put on the bus by the app (not a player) when local playback must pause: casting started. */
    data object ForcePause : PlayerOneShot()
}
