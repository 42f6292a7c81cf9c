package com.symetor.ui.clips

import android.app.Activity
import android.view.OrientationEventListener
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.areSystemBarsVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay

/**
 * Hides ([immersive]) or shows the system bars: the status and navigation bars when [isStatusBar],
 * otherwise the navigation bar only. [isSystemViewScreen] also lays the window out behind the bars.
 * Hidden bars come back for a while on a swipe from the edge.
 */
fun DidImmersiveEdge(immersive: Boolean, isStatusBar: Boolean, isSystemViewScreen: Boolean, activity: Activity) {
    val window = activity.window
    if (isSystemViewScreen) WindowCompat.setDecorFitsSystemWindows(window, false)
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    val types = if (isStatusBar) WindowInsetsCompat.Type.systemBars() else WindowInsetsCompat.Type.navigationBars()
    if (immersive) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(types)
    } else {
        controller.show(types)
    }
}

/** While playing in fullscreen, system bars that came back are hidden again after 3 s. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImmersiveAutoHide(isPlaying: Boolean, fullscreen: Boolean) {
    val activity = LocalActivity.current ?: return
    val barsVisible = WindowInsets.areSystemBarsVisible
    LaunchedEffect(isPlaying, fullscreen, barsVisible) {
        if (isPlaying && fullscreen && barsVisible) {
            delay(3000L)
            DidImmersiveEdge(true, true, false, activity)
        }
    }
}

/** Reports the device's rotation in degrees (0..359) from the orientation sensor while shown. */
@Composable
fun OrientationAngleObserver(onAngle: (Int) -> Unit) {
    val context = LocalContext.current
    val latest by rememberUpdatedState(onAngle)
    DisposableEffect(context) {
        val listener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation != ORIENTATION_UNKNOWN) latest(orientation)
            }
        }
        if (listener.canDetectOrientation()) listener.enable()
        onDispose { listener.disable() }
    }
}

/** The screen's current orientation (Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE). */
@Composable
fun rememberDevicePosture(): State<Int> = rememberUpdatedState(LocalConfiguration.current.orientation)
