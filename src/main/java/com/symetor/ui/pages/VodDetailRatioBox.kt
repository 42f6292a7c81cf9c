/*
 * Fills the available width with an empty box, taking its height from ratio read as width over
 * height.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class VodDetailRatioBox(private val ratio: Float) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // A ratio of 16/9 at 360dp wide gives a 202.5dp tall box.
        Box(Modifier.fillMaxWidth().aspectRatio(ratio))
    }
}
