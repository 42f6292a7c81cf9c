/*
 * Calls onClickOverlay for a tap that lands outside the rectangle held in overlayBounds, and
 * ignores taps inside it.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击遮罩：点在覆盖层区域之外时触发 onClickOverlay。
 */
internal class OverlayTapHandler(
    private val onClickOverlay: () -> Unit,
    private val overlayBounds: MutableState<Rect>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The bounds are read when each tap happens, so the latest layout counts, and they must be
        // in the same coordinates as the tap offset; with bounds (0,0)-(100,50), a tap at (100,10)
        // is outside because the right and bottom edges are exclusive.
        detectTapGestures(
            onTap = { offset ->
                if (!overlayBounds.value.contains(offset)) {
                    onClickOverlay()
                }
            },
        )
    }
}
