/*
 * Handles each press on the player. A press released within 500 ms is left to the tap path. A
 * longer hold shows a speed HUD and calls onTempSpeedStart(2.0f) until release, then restores
 * speed and calls kickAutoHide with the shared state.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal class TempSpeedGesture(
    private val anyOverlayVisible: Boolean,
    private val onTempSpeedStart: (Float) -> Unit,
    private val onTempSpeedEnd: () -> Unit,
    private val userInteracting: MutableState<Boolean>,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val hudHideJob: MutableState<Job?>,
    private val hud: MutableState<GestureHud?>,
    private val scope: CoroutineScope,
    private val locked: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val autoHideMillis: Long,
) {
    // A press held longer than 500 ms plays at 2x until it is released.
    suspend fun PressGestureScope.handlePress(offset: Offset) {
        // While any overlay is shown, a press neither marks interaction nor changes speed.
        if (anyOverlayVisible) return
        userInteracting.value = true
        suspendAutoHide(
            suppressAutoHideUntil = suppressAutoHideUntil,
            hideJob = hideJob,
            durationMs = 2000,
        )
        // Gives true when the press is released before the timeout and null when it is still held:
        // a release at 300 ms gives true, a hold of 800 ms gives null.
        val releasedEarly = withTimeoutOrNull(500L) { ReleasedEarlyCheck(this@handlePress).invoke() }
        if (releasedEarly == true) {
            userInteracting.value = false
            return
        }
        // Cancels any pending HUD hide job so it cannot run while the speed HUD is showing.
        hudHideJob.value?.cancel()
        hud.value = GestureHud(
            type = HudType.Speed,
            text = "倍速 2.0x",
        )
        onTempSpeedStart(2.0f)
        // The finally block restores speed, clears the HUD and ends interaction even when the
        // press is cancelled rather than released.
        try {
            awaitRelease()
        } finally {
            onTempSpeedEnd()
            hud.value = null
            userInteracting.value = false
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
}
