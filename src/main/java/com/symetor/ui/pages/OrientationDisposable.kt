/*
 * On dispose, calls DidImmersiveEdge on the activity, requests insets again for its decor view,
 * then sets the saved orientation back; a null activity makes all of it a no-op.
 */
package com.symetor.ui.pages

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import com.symetor.ui.clips.DidImmersiveEdge

private class OrientationDisposable(private val activity: Activity?, private val oldOrientation: Int) : DisposableEffectResult {
    override fun dispose() {
        activity?.let { activity ->
            DidImmersiveEdge(true, true, true, activity)
            ViewCompat.requestApplyInsets(activity.window.decorView)
        }
        activity?.requestedOrientation = oldOrientation
    }
}
