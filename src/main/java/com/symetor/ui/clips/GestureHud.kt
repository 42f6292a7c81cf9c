package com.symetor.ui.clips

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/** The kind of gesture the HUD reports. */
enum class HudType { Seek, Brightness, Volume, Speed }

/** What the gesture HUD shows: the gesture, its 0..100 value where it has one, and the text. */
data class GestureHud(val type: HudType, val value: Int = 0, val text: String = "")

internal fun Float.clamp01(): Float = coerceIn(0f, 1f)

/**
 * The controls stay as they are while locked (only the lock button shows then), while hidden,
 * while a gesture runs, and until the suppression time has passed.
 */
internal fun shouldSuppressAutoHide(
    locked: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    userInteracting: MutableState<Boolean>,
    suppressAutoHideUntil: MutableState<Long>,
): Boolean = locked.value || !visible.value || userInteracting.value ||
    System.currentTimeMillis() < suppressAutoHideUntil.value

/** Holds off auto-hide for durationMs and drops the pending hide. */
internal fun suspendAutoHide(suppressAutoHideUntil: MutableState<Long>, hideJob: MutableState<Job?>, durationMs: Long) {
    suppressAutoHideUntil.value = System.currentTimeMillis() + durationMs
    hideJob.value?.cancel()
}

/** Restarts the hide countdown: the controls hide autoHideMillis from now unless suppressed then. */
internal fun kickAutoHide(
    scope: CoroutineScope,
    locked: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    userInteracting: MutableState<Boolean>,
    suppressAutoHideUntil: MutableState<Long>,
    hideJob: MutableState<Job?>,
    autoHideMillis: Long,
) {
    hideJob.value?.cancel()
    hideJob.value = scope.launch {
        autoHideAfterDelay(autoHideMillis, locked, visible, userInteracting, suppressAutoHideUntil)
    }
}

/** Shows "亮度 40%"-style text for a brightness or volume change; it clears itself 800 ms later. */
internal fun showHud(
    scope: CoroutineScope,
    hud: MutableState<GestureHud?>,
    hudHideJob: MutableState<Job?>,
    type: HudType,
    percent: Int,
) {
    hudHideJob.value?.cancel()
    val name = when (type) {
        HudType.Brightness -> "亮度"
        HudType.Volume -> "音量"
        HudType.Speed -> "倍速"
        HudType.Seek -> "进度"
    }
    hud.value = GestureHud(type, percent, "$name $percent%")
    hudHideJob.value = scope.launch { hideHudAfterDelay(hud) }
}

/** The target time and the jump from baseMs, e.g. "1:30 (+20s)" or "1:01:30 (-5s)". */
internal fun buildSeekLabel(baseMs: Long, targetMs: Long, showHours: Boolean): String {
    val deltaSec = (targetMs - baseMs) / 1000
    val sign = if (deltaSec < 0) "-" else "+"
    val s = targetMs.coerceAtLeast(0L) / 1000
    val time = if (showHours) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) else formatTime(targetMs)
    return "$time ($sign${abs(deltaSec)}s)"
}
