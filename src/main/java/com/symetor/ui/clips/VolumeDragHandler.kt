package com.symetor.ui.clips

import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 音量调整手势处理器
 * 
 * 功能：
 * - 上下拖动调节音量
 * - 向上滑动增加音量，向下滑动减少音量
 * - 灵敏度：每 4px 约 1% 音量变化
 * - 实时显示音量 HUD (0-100%)
 */
internal class VolumeDragHandler(
    private val audioManager: AudioManager,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val hud: MutableState<GestureHud?>,
    private val hudHideJob: MutableState<Job?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Volume steps not yet applied; a drag's small moves add up here until a whole step is due.
        var pendingSteps = 0f
        detectDragGestures(onDragStart = { pendingSteps = 0f }) { change: PointerInputChange, dragAmount: Offset ->
            val dy = dragAmount.y
            
            // 只处理垂直拖动
            if (abs(dy) > abs(dragAmount.x) * 1.2f) {
                suspendAutoHide(suppressAutoHideUntil, hideJob, 1500L)
                
                // 灵敏度：每 4px 移动约 1% 音量
                // 向下滑动：dy > 0，向上滑动：dy < 0
                // 向上滑动 → 增加音量，向下滑动 → 减少音量
                val deltaPct = -dy / 4f  // 负号：向下滑动(dy>0)时减少，向上滑动(dy<0)时增加
                // The volume is read again on every event, so changes made outside the gesture are
                // kept.
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // With a maximum of 15, a 5% move gives 0.75 of a step, which is carried until it
                // and later moves make a whole step.
                pendingSteps += deltaPct * maxVol / 100f
                val deltaVol = pendingSteps.toInt()
                pendingSteps -= deltaVol
                val updated = (current + deltaVol).coerceIn(0, maxVol)
                
                // Flags of 0 show no system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, updated, 0)
                // A maximum of 0 would divide by zero, so the percentage falls back to 0.
                val pct = if (maxVol > 0) ((updated * 100f) / maxVol).roundToInt() else 0
                showHud(coroutineScope, hud, hudHideJob, HudType.Volume, pct)
                change.consume()
            }
        }
    }
}
