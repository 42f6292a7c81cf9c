/*
 * Runs a horizontal scrub gesture that previews a seek position while dragging and commits it when
 * the finger lifts or the drag is cancelled. Drag start copies the playback position into the base
 * state and resets the pixel accumulator. Every mostly horizontal move adds to that accumulator,
 * maps it to an offset of up to two minutes either way, and updates the preview and the seek HUD.
 * End and cancel both pass the preview to onSeekTo, clear the shared state and restart auto-hide.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 中央拖动快进/快退（左右拖动）
 * 处理：拖动中位置预览 + HUD 显示、松手跳转
 */
internal class CenterDragSeekHandler(
    private val anyOverlayVisible: Boolean,
    private val positionMs: Long,
    private val durationMs: Long,
    private val locked: MutableState<Boolean>,
    private val centerDragAccumPx: MutableState<Float>,
    private val seekBaseStartMs: MutableState<Long>,
    private val lastSeekDeltaMs: MutableState<Long>,
    private val seekingPreviewMs: MutableState<Long?>,
    private val userInteracting: MutableState<Boolean>,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val hudHideJob: MutableState<Job?>,
    private val hud: MutableState<GestureHud?>,
    private val onSeekTo: (Long) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val autoHideMillis: Long,
    private val containerWidthPx: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                if (anyOverlayVisible) return@detectDragGestures
                if (locked.value) return@detectDragGestures  // 锁定时禁止滑动
                
                centerDragAccumPx.value = 0f
                seekBaseStartMs.value = positionMs
                lastSeekDeltaMs.value = 0L
                seekingPreviewMs.value = positionMs
                userInteracting.value = true
                suspendAutoHide(suppressAutoHideUntil, hideJob, 1500L)
                hudHideJob.value?.cancel()
                hud.value = GestureHud(HudType.Seek, 0, buildSeekLabel(seekBaseStartMs.value, positionMs, durationMs >= 3_600_000L))
            },
            onDragEnd = {
                val pending = seekingPreviewMs.value
                if (pending != null) {
                    // Commits the last previewed position; end and cancel run the same steps, so
                    // an interrupted drag still seeks.
                    onSeekTo(pending)
                    lastSeekDeltaMs.value = 0L
                    seekingPreviewMs.value = null
                    centerDragAccumPx.value = 0f
                    userInteracting.value = false
                    hud.value = null
                    kickAutoHide(coroutineScope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis)
                }
            },
            onDragCancel = {
                val pending = seekingPreviewMs.value
                if (pending != null) {
                    onSeekTo(pending)
                    lastSeekDeltaMs.value = 0L
                    seekingPreviewMs.value = null
                    centerDragAccumPx.value = 0f
                    userInteracting.value = false
                    hud.value = null
                    kickAutoHide(coroutineScope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis)
                }
            }
        ) { change, dragAmount ->
            if (anyOverlayVisible) return@detectDragGestures
            // The overlay and lock checks repeat on every move because returning early from drag
            // start does not stop the move callbacks, and the lock can change during a drag.
            if (locked.value) return@detectDragGestures  // 锁定时禁止滑动
            
            val dx = dragAmount.x
            val dy = dragAmount.y
            
            // 只处理水平拖动
            if (abs(dx) > abs(dy) * 1.2f) {
                change.consume()
                centerDragAccumPx.value += dx
                // An unmeasured width of 0 falls back to 1 to avoid dividing by zero, which makes
                // any movement jump straight to the full two-minute offset.
                val container = containerWidthPx.value.takeIf { it > 0 } ?: 1
                // Half the container width spans the full range: on a 1080 px container, 270 px of
                // accumulated drag gives a ratio of 0.5 and a 60 000 ms offset, and 540 px or more
                // caps at 120 000 ms.
                val ratio = (centerDragAccumPx.value / (container / 2f)).coerceIn(-1f, 1f)
                val deltaMs = (ratio * 2 * 60_000L).roundToLong()
                // The preview is measured from the base taken at drag start, not from the last
                // preview, and is kept between 0 and the duration.
                val previewMs = (seekBaseStartMs.value + deltaMs).coerceIn(0L, durationMs)
                lastSeekDeltaMs.value = deltaMs
                seekingPreviewMs.value = previewMs
                userInteracting.value = true
                suspendAutoHide(suppressAutoHideUntil, hideJob, 1500L)
                // The last argument tells buildSeekLabel whether the duration is at least one
                // hour.
                hud.value = GestureHud(HudType.Seek, 0, buildSeekLabel(seekBaseStartMs.value, previewMs, durationMs >= 3_600_000L))
            }
        }
    }
}
