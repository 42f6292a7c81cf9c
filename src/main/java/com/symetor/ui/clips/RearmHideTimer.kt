/*
 * Restarts the auto-hide countdown by cancelling any pending hide job first. A new job is launched
 * in this scope only while the video is playing, the controller is shown, the controls are
 * unlocked and the user is not interacting.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.rearmHideTimer(
    playing: Boolean,
    hideJob: MutableState<Job?>,
    showController: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    isUserInteracting: MutableState<Boolean>,
    autoHideMillis: Long,
) {
    // 取消上一次计时
    hideJob.value?.cancel()

    // 条件：播放中 + 控制栏显示 + 未锁定 + 用户未交互中
    val canHide = playing && showController.value && !isLocked.value && !isUserInteracting.value

    // Otherwise hideJob keeps the cancelled job, so the controller stays visible until the timer
    // is rearmed.
    if (canHide) {
        hideJob.value = launch { hideAfterDelay(autoHideMillis, showController) }
    }
}
