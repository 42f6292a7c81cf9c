/*
 * Suspends for the auto-hide delay, then clears the visibility flag unless shouldSuppressAutoHide
 * returns true.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun autoHideAfterDelay(
    autoHideMillis: Long,
    locked: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    userInteracting: MutableState<Boolean>,
    suppressAutoHideUntil: MutableState<Long>
) {
    delay(autoHideMillis)
    // Checked after waking, so lock or interaction changes made during the wait are seen.
    if (shouldSuppressAutoHide(
            locked = locked,
            visible = visible,
            userInteracting = userInteracting,
            suppressAutoHideUntil = suppressAutoHideUntil
        )
    ) {
        return
    }
    visible.value = false
}
