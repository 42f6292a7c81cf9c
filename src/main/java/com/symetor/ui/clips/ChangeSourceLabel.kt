/*
 * Supplies a bold label meaning "change source" as a composable with a RowScope receiver, so it
 * fits slots typed RowScope.() -> Unit.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.symetor.ui.theme.darkDefaultTextColor
import com.symetor.ui.theme.typographic

/**
 * Uses the theme's dark default text color and small label style instead of white.
 */
internal val ChangeSourceLabel:
        @Composable() (RowScope.() -> Unit) =
    {
        Text(text = "换源",
             color = darkDefaultTextColor,
             fontWeight = FontWeight.Bold,
             style = typographic.labelSmall)
    }
