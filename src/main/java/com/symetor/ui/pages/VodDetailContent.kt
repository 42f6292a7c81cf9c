package com.symetor.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import com.symetor.data.player.PlayerState
import com.symetor.data.vmodel.Vod
import com.symetor.ui.clips.Episode
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel

private class VodDetailContent(private val playerKit: SinglePlayerManagerViewModel, private val vodUiState: State<VodDetailViewModel.UiState>, private val vodDetailViewModel: VodDetailViewModel, private val onDownload: (Vod, Episode) -> Unit, private val showSourcePopup: MutableState<Boolean>, private val playerState: State<PlayerState>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Picking an episode or a source writes into the current UiState before calling
        // loadPlayUrl, so the reload sees the new choice. With no active episode, episode 1 is
        // shown as active; the sub-page counts episodes from 0, activeNid from 1.
        VodClarifySubPage(detail = vodUiState.value.currentVod, showSourceMenu = showSourcePopup.value, selectedSourceCode = vodUiState.value.activeSourceCode, onShowSourceMenu = { showSourcePopup.value = it }, episodeIndex = (vodUiState.value.activeNid ?: 1) - 1, showDanmaku = playerState.value.danmakuEnabled, onToggleDanmaku = { playerKit.onToggleDanmaku() }, onPageChanged = { vodUiState.value.activeNid = it + 1 ;vodDetailViewModel.loadPlayUrl() }, onSourceCodeChanged = { vodUiState.value.activeSourceCode = it; vodDetailViewModel.loadPlayUrl() }, onEpisodeClick = onDownload, onDetailClick = { vodDetailViewModel.toggleFavor(it) })
    }
}

/** The page's body under the player: [VodDetailContent] on the current states. */
@Composable
fun LazyGridItemScope.VodPageBody(
    playerKit: SinglePlayerManagerViewModel,
    uiState: VodDetailViewModel.UiState,
    vodDetailViewModel: VodDetailViewModel,
    onDownload: (Vod, Episode) -> Unit,
    showSourcePopup: MutableState<Boolean>,
    playerState: PlayerState,
) = VodDetailContent(playerKit, rememberUpdatedState(uiState), vodDetailViewModel, onDownload, showSourcePopup, rememberUpdatedState(playerState))(this)
