/*
 * Supplies the building blocks of the home pages: a gap setting, a pager reset, a class tab row,
 * category chips, operation sections, topic entries and the vod cell. VodRows lays any vod list
 * out three to a row, spaced by LocalHorizontalPadding, so callers set that gap by wrapping their
 * content in PaddingCompositionLocalProvider. Topics are turned into VodBean entries marked
 * isTopic, so they go through the same cells and the same onSelect as ordinary vods. Category taps
 * and cell taps both lead to navigation, either by emitting an event on GlobalViewModel or through
 * the caller's onSelect.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.GenericSectionRowTitle
import com.symetor.ui.clips.ThumbnailAsyncImage
import com.symetor.ui.overrides.ScrollableTabRowSizedSimple
import com.symetor.ui.theme.InfoColor
import com.symetor.ui.theme.componentsRadius
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.TypedPagesScreenViewModel
import com.symetor.utils.truth

/** Gap in dp between the cells of the home section rows. */
val LocalHorizontalPadding = staticCompositionLocalOf { 0 }

/**
 * The local is static, so changing the value recomposes the whole content rather than only its
 * readers; without a provider, the gap is 0.
 */
@Composable
fun PaddingCompositionLocalProvider(horizontal: Int, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalHorizontalPadding provides horizontal, content = content)
}

/** Back to the first page, without animation. */
fun PagerState.reset() {
    // requestScrollToPage jumps on the next layout with no animation, and the call is skipped when
    // the pager is already on page 0.
    if (currentPage != 0) requestScrollToPage(0)
}

/** The class row of a category page. */
@Composable
fun StickyPagerTabRow(tabs: List<String>, selectedIndex: Int, onTabClick: (Int) -> Unit) {
    // The shared tab row clamps an out-of-range index and draws nothing when there are no tabs.
    ScrollableTabRowSizedSimple(
        modifier = Modifier.fillMaxWidth(),
        items = tabs,
        selectedIndex = selectedIndex,
        onItemClick = onTabClick,
    )
}

/** The categories of the type list (the recommend page itself left out); a tap calls [onClick] and opens the vod library for that category. */
@Composable
fun FenLeiComponent(
    onClick: () -> Unit,
    model: TypedPagesScreenViewModel = hiltViewModel(),
    globalViewModel: GlobalViewModel = hiltViewModel(),
) {
    val types by model.typeList.collectAsStateWithLifecycle()
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips are keyed by type id, so ids must be unique. A tap runs onClick first, then emits
        // the library route with the type's id as tid.
        items(types.filter { it.id != 0 }, key = { it.id }) { type ->
            AssistChip(onClick = {
                onClick()
                globalViewModel.emitNavEvent(NavigationEvent.NavigateTo(Route.VodLibrary.withMapArgs(mapOf("tid" to type.id))))
            }, label = { Text(type.name) })
        }
    }
}

/** The operation sections of page 0: each rank's title, then its vods three to a row. */
@Composable
fun LazyGridItemScope.YunYingVodComponent(
    yunYing: List<VodSection>?,
    animatedScope: AnimatedVisibilityScope,
    sharedScope: SharedTransitionScope,
    onSelect: (VodBean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null section list draws nothing; each section adds its rank title, then its vod rows.
        yunYing.orEmpty().forEach { section ->
            with(RankTitleItem(section)) { Content() }
            // A section with null vodBeans keeps its title and gets no rows.
            VodRows(section.vodBeans.orEmpty(), sharedScope, animatedScope, onSelect)
        }
    }
}

/** The topics of page 0: each is an entry (isTopic) that opens its rank. */
@Composable
fun TopicComponent(
    topics: List<VodSection>?,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    onSelect: (VodBean) -> Unit,
) {
    // With no topics, not even the section title is drawn.
    if (topics.isNullOrEmpty()) return
    // A topic's id is its rankId, or 0 when that is null. Its name comes from truth over the rank
    // title and then the rank name with a non-empty test, and its picture is the rank picture or
    // an empty string.
    val entries = topics.map { t ->
        VodBean(
            t.rankId ?: 0,
            truth(arrayOf(t.rankTitle, t.rankName), "") { e -> e.isNotEmpty() },
            vodPic = t.rankPic ?: "",
            isTopic = true
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        GenericSectionRowTitle("精选专题")
        VodRows(entries, sharedScope, animatedScope, onSelect)
    }
}

@Composable
private fun VodRows(
    vods: List<VodBean>,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    onSelect: (VodBean) -> Unit,
) {
    // The gap is read as a plain number and turned into dp here.
    val gap = LocalHorizontalPadding.current.dp
    // chunked(3) splits seven vods into rows of 3, 3 and 1.
    vods.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
            row.forEach { vod ->
                VodItem(vod, Modifier.weight(1f), sharedScope, animatedScope, onSelect = { onSelect(vod) })
            }
            // A short last row is filled with weighted spacers. In the seven-vod case, the last
            // row gets one cell plus two spacers, so that cell keeps a third of the width instead
            // of stretching.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * A vod cell: poster, name and remarks. A vod can show several times on one page, so the poster is
 * no shared element (one key visible twice keeps the transition running); the scopes are unused.
 */
@Composable
fun VodItem(
    vod: VodBean,
    modifier: Modifier = Modifier,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    onSelect: () -> Unit,
    onStateChange: (focused: Boolean) -> Unit = {},
) {
    // onFocusChanged is placed before clickable, so it sees the focus state of the clickable's
    // focus target.
    Column(modifier.onFocusChanged { onStateChange(it.isFocused) }.clickable(onClick = onSelect)) {
        ThumbnailAsyncImage(
            vod.vodPic,
            Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(componentsRadius))
        )
        // vodName is used when it is not blank; otherwise name, with an empty string as the
        // fallback.
        Text(
            truth(arrayOf(vod.vodName, vod.name), "") { it.isNotBlank() },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Blank or null remarks take no line at all.
        vod.vodRemarks?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = InfoColor, maxLines = 1)
        }
    }
}
