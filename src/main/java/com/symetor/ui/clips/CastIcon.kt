/*
 * Supplies a composable lambda that draws a white cast icon for icon slots.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.TablerIcons
import compose.icons.tablericons.Cast

/**
 * Its content description means "cast to screen" for screen readers.
 */
internal val CastIcon:
        @Composable() (() -> Unit) =
    {
        Icon(imageVector = TablerIcons.Cast,
             contentDescription = "投屏",
             tint = Color.White)
    }
