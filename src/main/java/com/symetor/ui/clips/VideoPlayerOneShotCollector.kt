/*
 * Consumes a flow of one-shot player events and routes each one to the progress ticker, the detail
 * view model's error state, a resume seek, or the next-item callback. The appliedKey state, shared
 * with its owner, records which video and start-position pair has already been seeked to, so a
 * later Prepared event does not repeat the seek.
 */
package com.symetor.ui.clips

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.symetor.data.player.PlayerOneShot
import com.symetor.data.player.PlayerState
import com.symetor.data.vmodel.VodDetail
import com.symetor.player.VideoPlayerManager
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class VideoPlayerOneShotCollector(
    private val playerKit: SinglePlayerManagerViewModel,
    private val vodDetailViewModel: VodDetailViewModel,
    private val vod: VodDetail?,
    private val appliedKey: MutableState<Pair<Any?, Long>?>,
    private val videoPlayerManager: VideoPlayerManager,
    private val onPlayNext: () -> Unit,
    private val latestStartPos: State<Long>,
    private val playerState: State<PlayerState>,
) : FlowCollector<PlayerOneShot> {
    override suspend fun emit(shot: PlayerOneShot) {
        when (shot) {
            is PlayerOneShot.RenderFirst -> playerKit.forceProgressTicker()
            is PlayerOneShot.PlayingChanged -> vodDetailViewModel.clearError()
            is PlayerOneShot.Prepared -> {
                vodDetailViewModel.clearError()
                playerKit.startProgressTicker()
                // The pair is built from the current vod id and start position.
                val pair: Pair<Any?, Long> = vod?.vodId to latestStartPos.value
                // A resume seek happens only for a positive start position that has not already
                // been applied to this vod. For a 60000 ms duration, a start of 58000 is clamped
                // to 55000. For a 3000 ms duration, the limit floors at 0, so playback seeks to 0.
                if (latestStartPos.value > 0 && appliedKey.value != pair) {
                    // Keep the resume position at least 5 s before the end of the media.
                    val safePos: Long =
                        latestStartPos.value.coerceAtMost(
                            (playerState.value.durationMs - 5000L).coerceAtLeast(0L),
                        )
                    videoPlayerManager.seekTo(safePos)
                    appliedKey.value = pair
                }
                Log.d("VideoPlayerScreen Prepared", "-------- ${appliedKey.value} --- PlayerOneShot.Prepared")
            }

            is PlayerOneShot.Completed -> onPlayNext()
            is PlayerOneShot.Error -> {
                // On an error the player and the view model are both paused and the ticker is
                // stopped, so progress does not advance.
                videoPlayerManager.pause()
                playerKit.onPause()
                playerKit.stopProgressTicker()
            }

            is PlayerOneShot.ForcePause -> playerKit.onPause()
            else -> {}
        }
    }
}
