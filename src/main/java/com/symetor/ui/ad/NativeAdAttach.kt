package com.symetor.ui.ad

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.symetor.ui.vm.NativeAdPoolViewModel

/** A controller for the native ad slot [adSlotId] (placement [unitId], scenario [playId]). */
@Composable
fun rememberNativeAdController(
    adSlotId: String,
    unitId: String,
    playId: String? = null,
    viewModel: NativeAdPoolViewModel = hiltViewModel(),
): NativeAdController = remember(viewModel, adSlotId, unitId, playId) {
    NativeAdController(viewModel, adSlotId, unitId, playId)
}

/**
 * The ad container of [controller]'s slot: it requests the ad once measured and attaches it when
 * the slot has one. Without an ad it stays empty; [minHeight] is kept once an ad is there.
 * [autoSlotMime] lets the network size the ad's height; otherwise [minHeight] is requested.
 * [onImp] receives the slot's log lines.
 */
@Composable
fun NativeAdAttach(
    controller: NativeAdController,
    modifier: Modifier = Modifier,
    minHeight: Dp = 0.dp,
    autoSlotMime: Boolean = true,
    onImp: (String) -> Unit = {},
) {
    val version by controller.viewModel.slotVersion.collectAsState()
    val requestHeightPx = if (autoSlotMime) 0 else with(LocalDensity.current) { minHeight.roundToPx() }
    AndroidView(
        factory = { PassThroughNativeAdView(it) },
        modifier = modifier
            .then(if (version > 0) Modifier.heightIn(min = minHeight) else Modifier)
            .onSizeChanged { controller.load(it.width, requestHeightPx, onImp) },
        // Re-runs when version changes: once a slot has loaded, its ad is attached.
        update = { view -> if (version > 0) controller.attach(view) },
    )
}

/** The native ad of [controller] across the full width. */
@Composable
fun NativeAdView(controller: NativeAdController) {
    NativeAdAttach(controller, Modifier.fillMaxWidth())
}
