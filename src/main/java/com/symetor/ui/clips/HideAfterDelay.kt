/*
 * Waits autoHideMillis, then clears the shared show flag; cancelling during the wait leaves the
 * flag untouched.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideAfterDelay(autoHideMillis: Long, showController: MutableState<Boolean>) {
    delay(autoHideMillis)
    showController.value = false
}
