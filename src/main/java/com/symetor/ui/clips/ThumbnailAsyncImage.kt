/*
 * Loads poster images with Coil and formats playback times, which both the progress row and the
 * seek label use.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
fun ThumbnailAsyncImage(url: String, modifier: Modifier = Modifier) {
    AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/** `m:ss`, or `h:mm:ss` from one hour on. */
fun formatTime(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // For example, 3,725,000 ms is 3725 s, giving h 1, m 2, s 5, so the result is 1:02:05.
    // Negative input clamps to 0:00.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
