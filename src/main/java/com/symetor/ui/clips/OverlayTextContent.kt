/*
 * Holds a fixed string and, when invoked inside a composition, draws it as white 14 sp text padded
 * by 16 dp horizontally and 10 dp vertically.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 文字内容层
 */
internal class OverlayTextContent(private val text: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}
