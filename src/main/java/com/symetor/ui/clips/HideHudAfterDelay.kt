/*
 * Clears the gesture HUD after 800 ms, unless cancelled sooner.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideHudAfterDelay(hud: MutableState<GestureHud?>) {
    delay(800)
    hud.value = null
}
