/*
 * Supplies the white episode-selection label as RowScope content for a Material button's content
 * slot.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerSelectTextButton {
    @Composable
    operator fun RowScope.invoke() {
        Text("选集", color = Color.White)
    }
}
