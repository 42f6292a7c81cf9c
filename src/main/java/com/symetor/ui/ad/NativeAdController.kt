/*
 * Holds one slot's ad parameters and forwards load and attach calls to the shared
 * NativeAdPoolViewModel, asking it to load at most once until resetRequestFlag clears the flag.
 */
package com.symetor.ui.ad

import com.anythink.nativead.api.ATNativeAdView
import com.symetor.ui.vm.NativeAdPoolViewModel

class NativeAdController(
    internal val viewModel: NativeAdPoolViewModel,
    internal val slotKey: String,
    internal val placementId: String,
    internal val scenarioId: String?
) {
    private var requested = false

    fun load(widthPx: Int, heightPx: Int, onLog: (String) -> Unit = {}) {
        // A width of zero or less returns without setting the flag, so a later call with a real
        // width still loads; heightPx is not checked.
        if (requested || widthPx <= 0) return
        requested = true
        viewModel.ensureLoaded(
            slotKey,
            placementId,
            widthPx,
            heightPx,
            scenarioId,
            onLog
        )
    }

    fun attach(container: ATNativeAdView) {
        viewModel.attach(slotKey, container)
    }

    fun resetRequestFlag() {
        requested = false
    }
}
