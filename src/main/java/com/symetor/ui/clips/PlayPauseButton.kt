/*
 * Shows a white pause icon while playing and a play icon otherwise, with the content description
 * following the same flag. A tap only calls onToggle, so the caller has to flip the playing state.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.icons.TablerIcons
import compose.icons.tablericons.PlayerPause
import compose.icons.tablericons.PlayerPlay

@Composable
internal fun PlayPauseButton(
    playing: Boolean,
    onToggle: () -> Unit,
) {
    IconButton(onClick = onToggle) {
        Icon(
            imageVector = if (playing) TablerIcons.PlayerPause else TablerIcons.PlayerPlay,
            contentDescription = if (playing) "暂停" else "播放",
            modifier = Modifier.padding(0.dp),
            tint = Color.White
        )
    }
}
