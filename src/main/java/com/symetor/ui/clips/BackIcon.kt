/*
 * Supplies a composable lambda that draws a white left chevron for icon slots.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.TablerIcons
import compose.icons.tablericons.ChevronLeft

/**
 * Screen readers announce its content description, which means "back".
 */
internal val BackIcon:
        @Composable() (() -> Unit) =
    {
        Icon(
            imageVector = TablerIcons.ChevronLeft,
            contentDescription = "返回",
            tint = Color.White
        )
    }
