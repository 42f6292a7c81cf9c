package com.symetor.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.symetor.data.player.PlayerState
import com.symetor.data.vmodel.Vod
import com.symetor.ui.clips.Episode
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel

private class VodDetailContent(private val playerKit: SinglePlayerManagerViewModel, private val vodUiState: State<VodDetailViewModel.UiState>, private val vodDetailViewModel: VodDetailViewModel, private val onDownload: (Vod, Episode) -> Unit, private val showSourcePopup: MutableState<Boolean>, private val playerState: State<PlayerState>) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope) {
        // Picking an episode or a source writes into the current UiState before calling
        // loadPlayUrl, so the reload sees the new choice. With no active episode, episode 1 is
        // shown as active.
        VodClarifySubPage(vod = vodUiState.value.currentVod, showSourcePopup = showSourcePopup.value, activeSourceCode = vodUiState.value.activeSourceCode, onShowSourcePopup = { showSourcePopup.value = it }, activeNid = vodUiState.value.activeNid ?: 1, danmakuEnabled = playerState.value.danmakuEnabled, onToggleDanmaku = { playerKit.onToggleDanmaku() }, onSelectNid = { vodUiState.value.activeNid = it ;vodDetailViewModel.loadPlayUrl() }, onSelectSource = { vodUiState.value.activeSourceCode = it; vodDetailViewModel.loadPlayUrl() }, onDownload = onDownload, onToggleFavor = { vodDetailViewModel.toggleFavor(it) })
    }
}
