/*
 * Empty RowScope content that gives a button slot nothing to draw.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object PlaceHolderButtonContent {
    @Composable
    operator fun RowScope.invoke() {
    }
}
