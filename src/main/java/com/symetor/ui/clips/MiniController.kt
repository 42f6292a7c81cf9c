/*
 * Draws a control bar over the video with a play/pause button, a progress row that takes the
 * remaining width and a fullscreen toggle, all in one row. All playback state comes in as
 * parameters and every action goes back out through callbacks, so the caller owns and updates the
 * state. The bar also reports its own pixel height through onMeasured.
 */
package com.symetor.ui.clips

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.symetor.ui.theme.contentPadding

@Composable
fun AnimatedVisibilityScope.MiniController(
    playing: Boolean,
    onPlayPause: () -> Unit,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    onSeekTo: (Long) -> Unit,
    onSeekStart: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onMeasured: (Int) -> Unit,
) {
    // The Column fills the whole area and uses Arrangement.Bottom, so the bar is pushed to the
    // bottom edge.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
    ) {
        // The background is a faint 5% black, and onGloballyPositioned passes the bar's height in
        // pixels to onMeasured each time the callback fires after layout.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = .05f))
                .onGloballyPositioned { coords -> onMeasured(coords.size.height) },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = contentPadding / 2),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                PlayPauseButton(playing, onPlayPause)
                // weight(1f) gives the progress row all the width left after the two buttons, and
                // onSeekFinish reuses onSeekTo, so one handler gets both direct seeks and the end
                // of a drag.
                ProgressRow(
                    modifier = Modifier.weight(1f),
                    positionMs = positionMs,
                    durationMs = durationMs,
                    bufferedMs = bufferedMs,
                    onSeekTo = onSeekTo,
                    onSeekStart = onSeekStart,
                    onSeekFinish = onSeekTo,
                )
                IconButton(onToggleFullscreen) {
                    // “进入全屏”图标
                    FullscreenIcon()
                }
            }
        }
    }
}
