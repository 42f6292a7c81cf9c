/*
 * Supplies a white text label meaning "opening/ending" as a RowScope composable slot, using the
 * ambient text style.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val OpeningEndingLabel:
        @Composable() (RowScope.() -> Unit) =
    {
        Text(text = "片头/尾",
             color = Color.White)
    }
