/*
 * Supplies a white text label meaning "play source" as a RowScope composable slot, using the
 * ambient text style.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val PlaySourceLabel:
        @Composable() (RowScope.() -> Unit) =
    {
        Text(text = "播放源",
             color = Color.White)
    }
