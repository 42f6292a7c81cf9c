/*
 * Installs tap handling for the player surface: a short tap toggles control visibility, and every
 * press is first handed to TempSpeedGesture, which plays at 2x while the press is held. The
 * visibility, interaction, HUD and job holders are shared with TempSpeedGesture and kickAutoHide,
 * so both paths act on the same state.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TapGestureHandler(
    private val locked: MutableState<Boolean>,
    private val anyOverlayVisible: Boolean,
    private val onTempSpeedStart: (Float) -> Unit,
    private val onTempSpeedEnd: () -> Unit,
    private val userInteracting: MutableState<Boolean>,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val hudHideJob: MutableState<Job?>,
    private val hud: MutableState<GestureHud?>,
    private val scope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val autoHideMillis: Long,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A lock seen when detection starts disables all taps and presses until this handler is
        // invoked again.
        if (locked.value) return
        // Built once per invocation, so it keeps the anyOverlayVisible value this handler was
        // created with.
        val tempSpeedGesture = TempSpeedGesture(
            anyOverlayVisible = anyOverlayVisible,
            onTempSpeedStart = onTempSpeedStart,
            onTempSpeedEnd = onTempSpeedEnd,
            userInteracting = userInteracting,
            suppressAutoHideUntil = suppressAutoHideUntil,
            hideJob = hideJob,
            hudHideJob = hudHideJob,
            hud = hud,
            scope = scope,
            locked = locked,
            visible = visible,
            autoHideMillis = autoHideMillis,
        )
        detectTapGestures(
            onPress = { offset -> with(tempSpeedGesture) { handlePress(offset) } },
            // A held press is the speed hold, so its release is no tap.
            onLongPress = {},
            onTap = {
                visible.value = !visible.value
                if (visible.value) {
                    kickAutoHide(
                        scope = scope,
                        locked = locked,
                        visible = visible,
                        userInteracting = userInteracting,
                        suppressAutoHideUntil = suppressAutoHideUntil,
                        hideJob = hideJob,
                        autoHideMillis = autoHideMillis,
                    )
                }
            }
        )
    }
}
