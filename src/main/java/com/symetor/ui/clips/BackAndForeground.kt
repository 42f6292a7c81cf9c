/*
 * Two lifecycle helpers for screens: a back handler that drops repeated presses, and an observer
 * that reports returns to the foreground. Both read their callbacks through rememberUpdatedState,
 * so a new lambda takes effect without registering again.
 */
package com.symetor.ui.clips

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** A back handler that ignores presses coming within [intervalMs] of the last handled one. */
@Composable
fun DebouncedBackHandler(enabled: Boolean = true, intervalMs: Long = 500L, onBack: () -> Unit) {
    // A remembered one-slot array holds the time of the last handled press; 0 means none yet, so
    // the first press always passes.
    val last = remember { longArrayOf(0L) }
    val currentOnBack by rememberUpdatedState(onBack)
    BackHandler(enabled) {
        val now = SystemClock.uptimeMillis()
        // With 500 ms, presses at 1000, 1300 and 1600 handle 1000 and 1600; the dropped press at
        // 1300 does not move the mark.
        if (last[0] == 0L || now - last[0] >= intervalMs) {
            last[0] = now
            currentOnBack()
        }
    }
}

/** Calls [onForeground] each time the screen comes back after having been stopped (not on the first start). */
@Composable
fun ObserveAppForeground(onForeground: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    val current by rememberUpdatedState(onForeground)
    DisposableEffect(owner) {
        // Lives inside the effect, so it starts again as false whenever the lifecycle owner
        // changes.
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> stopped = true
                Lifecycle.Event.ON_START -> if (stopped) {
                    stopped = false
                    current()
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
