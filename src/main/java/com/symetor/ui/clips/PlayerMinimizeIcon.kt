/*
 * Draws the Tabler minimize icon with a white tint instead of the surrounding content colour, with
 * a description for screen readers.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.TablerIcons
import compose.icons.tablericons.Minimize

internal object PlayerMinimizeIcon {
    @Composable
    operator fun invoke() {
        Icon(TablerIcons.Minimize, contentDescription = "取消全屏", tint = Color.White)
    }
}
