/*
 * Suspends until the press in the given gesture scope is released, then reports true.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.gestures.PressGestureScope

internal class ReleasedEarlyCheck(
    private val gestureScope: PressGestureScope,
) {
    suspend operator fun invoke(): Boolean {
        with(gestureScope) { awaitRelease() }
        return true
    }
}
