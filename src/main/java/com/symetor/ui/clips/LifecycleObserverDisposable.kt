package com.symetor.ui.clips

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Detaches the player's lifecycle observer when the effect leaves the composition.
 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the observer would keep receiving lifecycle events after the effect
        // leaves the composition.
        lifecycle.removeObserver(observer)
        Log.d("VideoPlayerScreen", "-------- deattach ---")
    }
}
