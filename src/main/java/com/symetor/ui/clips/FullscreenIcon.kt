/*
 * Supplies a composable lambda that draws a white maximize icon for icon slots.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.TablerIcons
import compose.icons.tablericons.Maximize

/**
 * Its content description means "full screen" for screen readers.
 */
internal val FullscreenIcon:
        @Composable() (() -> Unit) =
    {
        Icon(imageVector = TablerIcons.Maximize,
             contentDescription = "全屏",
             tint = Color.White)
    }
