package com.symetor.ui.pages

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController

import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.config.RouteInstance
import com.symetor.data.vmodel.VodBean
import com.symetor.extension.safeNavigateBack
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel
import com.symetor.ui.vm.VodFullscreenViewModel

private fun onVodClicked(model: GlobalViewModel, state: State<VodDetailViewModel.UiState>, it: VodBean) {
    // Category entries never navigate; only other items open a new Vod route keyed by their id.
    if (!it.isCategory) {
        val routeInstance = RouteInstance(
            it.id.toString(), Route.Vod, params = mutableMapOf(
                "id" to it.id, "tid" to uiStateOf(state).tid
            )
        )
        model.emitNavEvent(NavigationEvent.NavigateNew(routeInstance.route.withMapArgs(routeInstance.params)))
    }
}

private fun createLifecycleEffect(
    owner: LifecycleOwner, activity: Activity?, scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_PAUSE -> {
                // Bars hidden for fullscreen come back whenever the owner pauses; other events are
                // ignored.
                activity?.showSystemBarsFast()
            }

            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it firing after the page leaves composition.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

// Back leaves fullscreen first, then restores auto mode, and only then leaves the page.
private fun handleBack(
    model: VodFullscreenViewModel,
    activity: Activity?,
    controller: NavController,
    state: State<PlayerUiMode>,
) {
    when {
        playerModeOf(state).fullscreen -> model.toggleFullscreen()
        !playerModeOf(state).autoFollow -> model.restoreAuto()
        else -> {
            // Bars are restored before leaving so the previous page does not keep them hidden.
            activity?.showSystemBarsFast()
            controller.safeNavigateBack()
        }
    }
}

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleFullscreenAction(
    model: VodFullscreenViewModel,
    activity: Activity?,
    state: State<PlayerUiMode>,
) {
    // Read before toggling because the toggle changes the mode; bars are shown again only when
    // leaving fullscreen.
    val wasFs = playerModeOf(state).fullscreen
    model.toggleFullscreen()
    if (wasFs) activity?.showSystemBarsFast()
    // Re-requesting insets lets the layout pick up the changed bar visibility in both directions.
    activity?.window?.decorView?.let { ViewCompat.requestApplyInsets(it) }
}

private fun onEpisodeSelected(
    model: VodDetailViewModel,
    state: State<VodDetailViewModel.UiState>,
    i: Int,
) {
    uiStateOf(state).setActiveNid(i)
    model.loadPlayUrl()
}

private fun onSourceSelected(
    singleModel: SinglePlayerManagerViewModel,
    model: VodDetailViewModel,
    state: State<VodDetailViewModel.UiState>,
    source: String,
) {
    uiStateOf(state).setActiveSourceCode(source)
    // Current playback is paused before the new source's URL is loaded.
    singleModel.onPause()
    model.loadPlayUrl()
}
