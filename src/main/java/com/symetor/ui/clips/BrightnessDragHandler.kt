/*
 * Turns mostly vertical drags into changes of the activity window's screen brightness and shows
 * the new level in a brightness HUD. Each qualifying drag event reads the window's current
 * brightness, shifts it by that event's rounded percentage and writes the attributes back, so only
 * this window is affected.
 */
package com.symetor.ui.clips

import android.app.Activity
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
 * 亮度调整手势处理器
 * 
 * 功能：
 * - 上下拖动调节亮度
 * - 向上滑动增加亮度，向下滑动降低亮度
 * - 灵敏度：每 4px 约 1% 亮度变化
 * - 实时显示亮度 HUD (0-100%)
 */
internal class BrightnessDragHandler(
    private val activity: Activity?,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val hud: MutableState<GestureHud?>,
    private val hudHideJob: MutableState<Job?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change: PointerInputChange, dragAmount: Offset ->
            val dy = dragAmount.y
            
            // 只处理垂直拖动
            if (abs(dy) > abs(dragAmount.x) * 1.2f) {
                suspendAutoHide(suppressAutoHideUntil, hideJob, 1500L)
                
                // 灵敏度：每 4px 移动约 1% 亮度
                // 向下滑动：dy > 0，向上滑动：dy < 0
                // 向上滑动 → 增加亮度，向下滑动 → 减少亮度
                val deltaPct = (-dy / 4f).roundToInt()  // 负号：向下滑动(dy>0)时减少，向上滑动(dy<0)时增加
                // With no activity, the drag is still consumed, but brightness and the HUD stay
                // untouched.
                val w = activity?.window
                if (w != null) {
                    val lp = w.attributes
                    
                    // A negative value means the window has no brightness override of its own, so
                    // adjustment starts from the midpoint 0.5.
                    val current = lp.screenBrightness.let { if (it >= 0f) it else 0.5f }
                    val updated = (current + deltaPct / 100f).clamp01()
                    
                    // The window never goes below 0.05, but the HUD gets the unfloored value: at
                    // 0.03 the screen uses 0.05 while the HUD reads 3.
                    lp.screenBrightness = updated.coerceIn(0.05f, 1f)
                    // Assigning the attributes back is what makes the window apply the new
                    // brightness.
                    w.attributes = lp
                    showHud(coroutineScope, hud, hudHideJob, HudType.Brightness, (updated * 100).roundToInt())
                }
                change.consume()
            }
        }
    }
}
