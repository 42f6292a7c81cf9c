/*
 * Describes one episode of a play list and draws its rounded label button, filled with the accent
 * colour when selected. EpisodesHoist builds the Episode values and passes a clickable modifier
 * into EpisodeButton.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.symetor.ui.theme.accentColor
import com.symetor.ui.theme.componentsRadius
import com.symetor.ui.theme.typographic

/** An episode of a source's play list: [nid] is its 1-based number, [index] its position in the list. */
data class Episode(val nid: Int, val index: Int, val name: String = "", val url: String = "")

@Composable
fun EpisodeButton(modifier: Modifier, label: String, selected: Boolean) {
    /**
     * The caller's modifier comes after clip and background but before padding, so its click area
     * covers the padding and its ripple is clipped to the rounded shape.
     */
    Box(
        Modifier
            .clip(RoundedCornerShape(componentsRadius))
            .background(if (selected) accentColor else Color(0x1F888888))
            .then(modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else Color.Unspecified,
            style = typographic.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
