/*
 * Supplies a bold label meaning "retry" as a RowScope composable slot.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.symetor.ui.theme.darkDefaultTextColor
import com.symetor.ui.theme.typographic

/**
 * Uses the same styling as the change-source label: the theme's dark default text color and small
 * label typography.
 */
internal val RetryLabel:
        @Composable() (RowScope.() -> Unit) =
    {
        Text(text = "重试",
             color = darkDefaultTextColor,
             fontWeight = FontWeight.Bold,
             style = typographic.labelSmall)
    }
