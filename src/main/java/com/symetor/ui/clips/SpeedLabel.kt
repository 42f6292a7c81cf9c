/*
 * Supplies a white text label meaning "playback speed" as a RowScope composable slot.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val SpeedLabel:
        @Composable() (RowScope.() -> Unit) =
    {
        Text(text = "倍速",
             color = Color.White)
    }
