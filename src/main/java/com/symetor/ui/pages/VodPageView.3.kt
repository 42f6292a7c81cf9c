package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.symetor.agent.NavigationEvent
import com.symetor.agent.VodQuery
import com.symetor.data.vmodel.Vod
import com.symetor.data.vmodel.VodDetail
import com.symetor.ui.clips.Episode
import com.symetor.ui.theme.Nb_mobileTheme
import com.symetor.ui.vm.DownloadsViewModel
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodDetailViewModel
import com.symetor.ui.vm.VodFullscreenViewModel

// ============================================================
// Clarify sub-page — 清晰度/资源 选择
// ============================================================

@Composable
private fun VodClarifySubPage(
    detail: VodDetail?,
    isPlayerFullscreen: Boolean,
    currentClarifyWord: String,
    onStartPlayWithClarify: (String?) -> Unit,
    sourceIndex: Int,
    hasSelectedEpisode: Boolean,
    onReselectResource: (String?) -> Unit,
    onClarifySubPageVisibleChanged: (Boolean) -> Unit,
    onExpansionChanged: (Boolean) -> Unit,
    onSetEpChanged: (Vod, Episode) -> Unit,
    onSheetClosed: (Int) -> Unit
) {
    val globalViewModel: GlobalViewModel = viewModel()
    var clarifyUnlocked by remember { mutableStateOf(false) }
    // 异向转场抹平：Sheet 隐藏后先收容器
    var sheetVisible by remember { mutableStateOf(true) }
    var episodePickerVisible by remember { mutableStateOf(false) }
    // This follows isVip only while the lifecycle is at least STARTED, so a change made in the
    // background is seen on return.
    val canUseClarify by globalViewModel.isVip.collectAsStateWithLifecycle()
    // Once sheetVisible turns false it never returns to true, so this runs at most once. It
    // reports the close only after the sheet's hide transition has had time to play.
    LaunchedEffect(sheetVisible) {
        if (!sheetVisible) {
            // The container waits 380 ms before it collapses. Collapsing it sooner would cut off
            // the sheet's hide transition.
            kotlinx.coroutines.delay(380)
            onClarifySubPageVisibleChanged(false)
            onExpansionChanged(false)
            onSheetClosed(1)
        }
    }
    VodClarifySheet(
        currentClarifyWord = currentClarifyWord,
        sources = detail.orDefaultSources(),
        isSelectedSource = sourceIndex == 1,
        hasChanPlayUrls = hasSelectedEpisode,
        isSet = isPlayerFullscreen,
        isClarifyUnlocked = clarifyUnlocked,
        showEpisodePicker = episodePickerVisible,
        onEpisodeEntryClick = {
            // Without access the award page is shown instead of the episode picker
            if (canUseClarify) {
                // Nothing here resets clarifyUnlocked. It stays true for as long as this sub-page
                // is kept in composition.
                clarifyUnlocked = true
                episodePickerVisible = true
            } else {
                globalViewModel.emitNavEvent(NavigationEvent.ShowAward)
                // The picker is forced closed so it can't stay open without access.
                episodePickerVisible = false
            }
        },
        onClarifyConfirm = { word ->
            sheetVisible = false
            onExpansionChanged(true)
            onStartPlayWithClarify(word)
        },
        onEpisodeSelected = { ep, isSet ->
            if (isSet) {
                // If detail is null, the Vod gets null id, name and pic. In this branch the picker
                // stays open.
                onSetEpChanged(
                    Vod(detail?.vodId, detail?.vodName, detail?.vodPic), ep
                )
            } else {
                // Only the non-set branch closes the picker, after passing the episode's nid
                // upward.
                onReselectResource(ep.nid)
                episodePickerVisible = false
            }
        },
        onReselectResource = { index ->
            onReselectResource(null)
        },
        onDismiss = { sheetVisible = false }
    )
}

@Composable
fun VodClarifySubPage_Preview() {
    Nb_mobileTheme {
        val detail = VodDetail(
            vodId = "1",
            vodName = "进击的巨人 最终季",
            vodPic = "",
            vodYear = "2023",
            vodArea = "日本",
            vodClass = 1,
            vodClassName = "动漫",
            vodSeason = "第4季",
            vodActors = "",
            vodDirector = "",
            typeNameArr = listOf("动作", "动漫"),
            vodScore = 9.2f,
            vodHits = 1234567,
            songs = listOf("片头曲"),
            vodPlayFrom = "",
            vodShortIntro = "人类最后的抵抗，墙内人类与巨人族的最终决战",
            vodIntro = "",
            vodRemarks = "共28集",
            vodDownFrom = "",
            vodTimeDownAt = 0,
            vodCollectCount = "5678",
            vodRelationNew = emptyList(), vodRelationHot = emptyList()
        )
        // With sourceIndex = 1 and hasSelectedEpisode = true, the preview shows the
        // selected-source state with play URLs present.
        VodClarifySubPage(detail = detail,
            isPlayerFullscreen = false, currentClarifyWord = "960P高清",
            onStartPlayWithClarify = {},
            sourceIndex = 1, hasSelectedEpisode = true,
            onReselectResource = {},
            onClarifySubPageVisibleChanged = {},
            onExpansionChanged = {},
            onSetEpChanged = { _, _ -> }, onSheetClosed = {})
    }
}


// ============================================================
// Detail page — 详情页正文
// ============================================================

@Composable
fun VodDetailScreen(
    pageRepoDetailVodId: VodQuery,
    navController: NavController,
    modifier: Modifier = Modifier,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    globalViewModel: GlobalViewModel,
    vodFullscreenViewModel: VodFullscreenViewModel,
    singlePlayerViewModel: SinglePlayerManagerViewModel,
    vodDetailViewModel: VodDetailViewModel,
    downloadsViewModel: DownloadsViewModel
) {
    val uiState by vodDetailViewModel.uiState.collectAsStateWithLifecycle()
}
