/*
 * Shows the info panel for one video: a header with a danmaku toggle, the title and subtitle,
 * buttons to switch source, download and favourite, and a row of episode buttons. The caller owns
 * the detail, the chosen source code, the episode index and whether the source menu is open, and
 * every change goes back through a callback. Only the description sheet, the episodes sheet and
 * the download-mode flag are held here. The active source is worked out from the chosen code,
 * falling back to the first source, and its play list feeds both the episode row and the episodes
 * sheet.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.nb_android.R
import com.symetor.data.dummy.Dummy_VodInfo
import com.symetor.data.vmodel.Vod
import com.symetor.data.vmodel.VodDetail
import com.symetor.ui.clips.BottomDescDialog
import com.symetor.ui.clips.BottomEpisodesDialog
import com.symetor.ui.clips.DanmakuEnableButton
import com.symetor.ui.clips.Episode
import com.symetor.ui.clips.IOSLikeBottomSheetMenu
import com.symetor.ui.clips.IOSMenuItem
import com.symetor.ui.clips.IconWithLabel
import com.symetor.ui.theme.accentBgTextColor
import com.symetor.ui.theme.CardItemSpacing
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.InfoColor
import com.symetor.ui.vm.DownloadsViewModel
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.VodDetailViewModel

/**
 * The sheets are placed before the visible column, and each one is composed only while its flag is
 * true. episodeIndex is compared with the zero-based position in the play list, so with the
 * default of 1 the second entry is highlighted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VodClarifySubPage(
    detail: VodDetail? = Dummy_VodInfo,
    showSourceMenu: Boolean = false,
    selectedSourceCode: String? = null,
    onShowSourceMenu: (Boolean) -> Unit = {},
    episodeIndex: Int = 1,
    showDanmaku: Boolean = true,
    onToggleDanmaku: (Boolean) -> Unit = {},
    onPageChanged: (Int) -> Unit = {},
    onSourceCodeChanged: (String) -> Unit = {},
    onEpisodeClick: (Vod, Episode) -> Unit = { _, _ -> },
    onDetailClick: (VodDetail) -> Unit = {}
) {
    // Finds the source whose code matches selectedSourceCode, or takes the first source when the
    // code is null or unmatched. For example, with sources "a" and "b" and a selected code of "c",
    // the result is "a". The result is null when detail is null or has no sources. The remember is
    // keyed on both inputs, so a new code or a new detail builds a fresh derived state.
    val currentSource =
        remember(selectedSourceCode, detail) {
            derivedStateOf {
                detail?.vodSources?.find { it.sourceCode == selectedSourceCode } ?: detail?.vodSources?.firstOrNull()
            }
        }

    // This is empty when there is no source or the source has no play list, and then the episode
    // row shows no items.
    val urls by
        remember(currentSource.value) {
            derivedStateOf {
                currentSource.value?.vodPlayList?.urls ?: emptyList()
            }
        }

    // Null parts are dropped first, then blank ones. For example, a year of "2020", a blank class,
    // an area of "X" and a null language give "2020/X".
    val subtitle = listOfNotNull(detail?.vodYear, detail?.vodClass, detail?.vodArea, detail?.vodLang)
        .filter { it.isNotBlank() }
        .joinToString("/")

    // Each item pairs a display name with a source code, and the code comes back as item.value
    // when the item is picked. The list is empty when detail is null.
    val sourceMenuItems =
        detail?.vodSources?.map { s ->
            IOSMenuItem(s.sourceName, s.sourceCode)
        } ?: emptyList()

    // Unlike the other sheet states, this one is created on every composition, even while the menu
    // is hidden.
    val sourceSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Whether the episodes sheet was opened from the download button
    var isDownloadMode by remember { mutableStateOf(false) }
    // Picking an item reports the new code first and then asks the caller to hide the menu, while
    // dismissing only hides it. selectedValue marks the resolved source, which may be the
    // first-source fallback rather than selectedSourceCode.
    if (showSourceMenu) {
        IOSLikeBottomSheetMenu(
            sheetState = sourceSheetState,
            title = "选择源",
            items = sourceMenuItems,
            selectedValue = currentSource.value?.sourceCode,
            onItemClick = { item ->
                onSourceCodeChanged(item.value)
                onShowSourceMenu(false)
            },
            onDismiss = { onShowSourceMenu(false) }
        )
    }

    // This is set by the intro button and cleared only by the description sheet's onDismiss.
    var showDetail by remember { mutableStateOf(false) }
    if (showDetail) {
        val detailSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        BottomDescDialog(
            detail = detail,
            sheetState = detailSheetState,
            onDismiss = { showDetail = false }
        )
    }

    val downloadsVm: DownloadsViewModel = hiltViewModel()
    var showEpisodes by remember { mutableStateOf(false) }
    val detailVm: VodDetailViewModel = hiltViewModel()
    val globalVm: GlobalViewModel = hiltViewModel()
    // The click handler reads .value when it runs, so it sees the latest flag even though its
    // remember is keyed on the State object and not on the value.
    val todayViewed = detailVm.todayViewed.collectAsState()

    // This is shared by the download button. It opens the same episodes sheet as "view all", but
    // with download mode switched on.
    val onDownloadClick: () -> Unit =
        remember(todayViewed, globalVm) {
            {
                // globalVm.fetchWatched is called only when the today-viewed flag is true. Either
                // way, the sheet opens.
                if (todayViewed.value) {
                    globalVm.fetchWatched()
                }
                isDownloadMode = true
                showEpisodes = true
            }
        }

    // The effect restarts whenever the sheet flag or the vod id changes. It starts observing the
    // vod in downloadsVm only when the sheet opens, with the id converted to Int before it is
    // passed.
    LaunchedEffect(showEpisodes, detail?.vodId) {
        if (showEpisodes) {
            detail?.vodId?.let { downloadsVm.observeVod(it.toInt()) }
        }
    }

    // In download mode the sheet stays open after a pick, so several episodes can be chosen. A
    // normal pick reports ep.index as the new page and closes the sheet. Which branch runs depends
    // on the flag that the dialog reports.
    if (showEpisodes) {
        val episodesSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        BottomEpisodesDialog(
            source = currentSource.value,
            currentIndex = episodeIndex,
            sheetState = episodesSheetState,
            isDownloadMode = isDownloadMode,
            onDismiss = { showEpisodes = false },
            onPick = { ep, isDownload ->
                if (isDownload) {
                    // Nothing happens when detail is null. The VodDetail is passed where a Vod is
                    // expected.
                    detail?.let { onEpisodeClick(it, ep) }
                } else {
                    onPageChanged(ep.index)
                    showEpisodes = false
                }
            }
        )
    }

    Column(modifier = Modifier) {
        // The children of a Box stack, and later ones draw over earlier ones. Each of the first
        // two white strips is contentPadding wide, with half of it lying past the right or left
        // edge.
        BoxWithConstraints {
            // The right offset depends on maxWidth, which is why the parent is a
            // BoxWithConstraints rather than a plain Box.
            Row(
                modifier =
                    Modifier
                        .width(contentPadding)
                        .offset(x = this.maxWidth - contentPadding / 2)
                        .background(Color.White)
                        .padding(horizontal = contentPadding / 2, vertical = CardItemSpacing),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The empty text uses the title style, so this strip gets the same height as the
                // title row, which has the same vertical padding.
                Text("", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            }

            // This is the mirror of the strip above, moved left by half its width.
            Row(
                modifier =
                    Modifier
                        .width(contentPadding)
                        .offset(x = -contentPadding / 2)
                        .background(Color.White)
                        .padding(horizontal = contentPadding / 2, vertical = CardItemSpacing),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            }

            // Because it comes last, this full-width title row draws over both strips.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(vertical = CardItemSpacing),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("视频", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))

                DanmakuEnableButton(showDanmaku, onToggleDanmaku)
            }
        }

        // The name falls back to an empty string when detail is null.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = CardItemSpacing),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier) {
                Text(
                    detail?.vodName ?: "",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = InfoColor,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Opens the description sheet. The fixed 24dp height and the 6dp side padding keep the
            // button as compact as the text next to it.
            TextButton(
                onClick = { showDetail = true },
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp).height(24.dp),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = VodPageComposables.introFlowRow
            )
        }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = contentPadding / 2),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // This only asks the caller to show the menu. The sheet appears once the caller passes
            // showSourceMenu back as true.
            Box(modifier = Modifier.clickable { onShowSourceMenu(true) }) {
                IconWithLabel(painterResource(R.drawable.detail_changesource), "换源")
            }

            Box(
                modifier =
                    Modifier.clickable {
                        // The remembered handler decides whether to fetch watched items and
                        // switches on download mode.
                        onDownloadClick()
                    }
            ) {
                IconWithLabel(painterResource(R.drawable.detail_download), "下载")
            }
            // A click does nothing when detail is null. The selected icon is shown only when
            // detail is present and isFavor is true.
            Box(modifier = Modifier.clickable { detail?.let { onDetailClick(it) } }) {
                IconWithLabel(
                    painterResource(
                        if (detail != null && detail.isFavor) R.drawable.detail_collect_selected
                        else R.drawable.detail_collect
                    ),
                    "收藏"
                )
            }
        }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = contentPadding / 2),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                Text(
                    "选集",
                    color = accentBgTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // Clearing download mode first means this button always opens the sheet for picking an
            // episode to play, even after an earlier download.
            TextButton(
                onClick = {
                    isDownloadMode = false
                    showEpisodes = true
                },
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp).height(24.dp),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = VodPageComposables.viewAllFlowRow
            )
        }

        // A click here reports the item's position in the play list, while the sheet reports
        // ep.index. Both go to onPageChanged.
        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Lazy keys must be unique, so the index goes with the url: two entries with the same
            // url in one play list still get keys of their own.
            itemsIndexed(
                items = urls,
                key = { idx, movie -> "$idx-${movie.url}" }
            ) { idx, movie ->
                TextButton(onClick = { onPageChanged(idx) }) {
                    Text(
                        movie.name,
                        color = if (idx == episodeIndex) accentBgTextColor else Color.Unspecified,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
