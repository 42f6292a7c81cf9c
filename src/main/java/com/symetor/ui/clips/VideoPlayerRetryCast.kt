/*
 * Retries casting by first requesting a forced refresh of the play URL from the detail view model.
 * When that result is null or blank, it falls back to the stored url.
 */
package com.symetor.ui.clips

import android.util.Log
import androidx.compose.runtime.State
import com.symetor.data.player.PlayerState
import com.symetor.data.vmodel.VodDetail
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel

private class VideoPlayerRetryCast(
    private val vodDetailViewModel: VodDetailViewModel,
    private val playerKit: SinglePlayerManagerViewModel,
    private val vod: VodDetail?,
    private val url: String,
    private val playerState: State<PlayerState>,
) {
    suspend operator fun invoke() {
        val freshUrl: String = vodDetailViewModel.ensureFreshPlayUrl(force = true).orEmpty()
        val targetUrl: String = freshUrl.ifBlank { url }
        // If both URLs are blank, nothing is cast and a warning is logged. Otherwise the retry
        // resumes from the current player position, and vodName may be null.
        if (targetUrl.isNotBlank()) {
            playerKit.retryCast(
                url = targetUrl,
                title = vod?.vodName,
                seekMs = playerState.value.positionMs,
            )
            return
        }
        Log.w("VideoPlayerScreen", "[UPNP_CAST] retryCast skipped, url blank")
    }
}
