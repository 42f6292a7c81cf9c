/*
 * Shows the vod library as a three-column paged grid under full-width filter rows, and opens a vod
 * page when a cell is tapped. VodLibraryScreen collects the view model's filter types, query and
 * paged vods, and chooses at most one status item from the refresh load state and at most one from
 * the append load state. FiltersDynamic draws the chips of each filter type and sends every pick
 * to the view model. The view model owns the query, so the chips and the grid read the same query.
 * onVodClick and openVod turn a vod id plus the query's tid into a route and emit it through
 * GlobalViewModel as a navigation event.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.config.RouteInstance
import com.symetor.data.vmodel.SearchVodRequest
import com.symetor.data.vmodel.VodBean
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.TypedPagesScreenViewModel
import com.symetor.ui.vm.VodLibraryViewModel
import unnamed.FilterableTyped

/** The vod library: filter rows over a paged grid of vods, with retry when a page fails. */
@Composable
fun VodLibraryScreen(
    vm: VodLibraryViewModel = hiltViewModel(),
    pagesViewModel: TypedPagesScreenViewModel = hiltViewModel(),
    globalViewModel: GlobalViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so collection pauses while the screen is below the started
    // state; the State object itself is handed on to the filters item.
    val types = vm.types.collectAsStateWithLifecycle()
    // Kept as a State rather than read here, so a holder that reads `value` later sees the query
    // at that moment, not the query at composition time.
    val queryState = vm.query.collectAsStateWithLifecycle()
    val items = vm.vods.collectAsLazyPagingItems()
    // Read once and used twice: the effect below and the status item choice both depend on it.
    val refresh = items.loadState.refresh
    // Keyed on the refresh state, so the effect runs again each time that state changes; only a
    // NotLoading state, meaning a refresh that ended without error, calls reloadFiltersIfFailed.
    LaunchedEffect(refresh) { if (refresh is LoadState.NotLoading) vm.reloadFiltersIfFailed() }
    // Fixed(3) makes three equal columns; every non-vod item spans maxLineSpan, so it fills a
    // whole line of three.
    LazyVerticalGrid(
        GridCells.Fixed(3),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The filters always come first under a fixed key, so they keep their identity when the
        // status items below appear and disappear.
        item(key = "filters", span = { GridItemSpan(maxLineSpan) }) { VodLibraryFiltersItem(pagesViewModel, vm, types)(this) }
        when {
            refresh is LoadState.Error ->
                item(key = "error", span = { GridItemSpan(maxLineSpan) }) { VodLibraryErrorItem(refresh, items)(this) }
            refresh is LoadState.Loading && items.itemCount == 0 ->
                item(key = "loading", span = { GridItemSpan(maxLineSpan) }) { LoadingRow() }
            // A finished refresh with no items shows a grey message in place of the grid.
            refresh is LoadState.NotLoading && items.itemCount == 0 ->
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    Text("暂无内容", Modifier.padding(24.dp), color = Color.Gray)
                }
        }
        // Cells are keyed by vod id, so ids must be unique across the loaded pages because a lazy
        // grid rejects duplicate keys; itemKey falls back to an index-based key for unloaded
        // placeholders.
        items(items.itemCount, key = items.itemKey { it.id }) { VodLibraryGridItem(items, queryState, globalViewModel)(this, it) }
        // The append state only adds a trailing full-width row for an error or loading; NotLoading
        // adds nothing.
        when (val append = items.loadState.append) {
            is LoadState.Error ->
                item(key = "append-error", span = { GridItemSpan(maxLineSpan) }) { VodLibraryAppendErrorItem(append, items)(this) }
            is LoadState.Loading -> item(key = "append", span = { GridItemSpan(maxLineSpan) }) { LoadingRow() }
            else -> Unit
        }
    }
}

/** One chip row per filter; touching a row locks the home pager until the finger lifts. */
@Composable
fun FiltersDynamic(types: List<FilterableTyped>, onLock: () -> Unit, onUnlock: () -> Unit, vm: VodLibraryViewModel) {
    // Read through delegation, so every row works out its selection again whenever the query
    // changes.
    val query by vm.query.collectAsStateWithLifecycle()
    types.forEach { row ->
        val selected = vm.selected(query, row.key)
        LazyRow(
            Modifier.fillMaxWidth().pointerInput(onLock, onUnlock) {
                awaitEachGesture {
                    // The Initial pass sees the down before the chips and the row's scrolling do,
                    // and requireUnconsumed = false catches it even if it was consumed. Nothing is
                    // consumed here, so taps and horizontal scrolls still reach the row.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    onLock()
                    // Keeps waiting while any pointer is still pressed. With two fingers down,
                    // lifting one keeps the lock, and onUnlock runs only after the last finger
                    // lifts.
                    while (awaitPointerEvent(PointerEventPass.Initial).changes.any { it.pressed }) Unit
                    onUnlock()
                }
            },
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A leading, non-clickable label with the row's name, scrolled along with the chips.
            item { Text(row.name, color = Color.Gray, style = MaterialTheme.typography.labelMedium) }
            // Chips are keyed by option value, so values must be unique within a row.
            items(row.items, key = { it.value }) { option ->
                FilterChip(
                    selected = option.value == selected,
                    onClick = { vm.select(row.key, option.value) },
                    label = { Text(option.label) },
                )
            }
        }
    }
}

/**
 * A poster card: a 3:4 image with the remarks over its bottom-right corner, and a one-line title
 * below that is cut off with an ellipsis.
 */
@Composable
fun GenericMediaRowCardGridCard(item: VodBean, onClick: () -> Unit) {
    // The clip comes before clickable, so the click ripple stays inside the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f)) {
            ThumbnailAsyncImage(item.vodPic, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)))
            // The remarks overlay shows only when they are non-null; a blank string is still laid
            // out.
            item.vodRemarks?.let {
                Text(
                    it, Modifier.align(Alignment.BottomEnd).padding(4.dp), color = Color.White,
                    style = MaterialTheme.typography.labelSmall, maxLines = 1,
                )
            }
        }
        Text(
            vodTitle(item), Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Opens the vod page of [id] in the category the library shows. */
internal fun onVodClick(model: GlobalViewModel, state: State<SearchVodRequest>, id: Int) =
    openVod(model, mutableMapOf("id" to id, "tid" to state.value.tid))

/** Pushes the vod page for [params] ("id", and optionally "tid" or "position"). */
internal fun openVod(model: GlobalViewModel, params: MutableMap<String, Any?>) {
    // The vod id's string form is the instance's first argument. The whole params map goes into
    // the route args, so for id 42 and tid 3 the args are id=42 and tid=3, and a null tid stays in
    // the map as null.
    val instance = RouteInstance(params["id"].toString(), Route.Vod, params)
    // Only emits the event on GlobalViewModel; the navigation happens wherever those events are
    // collected.
    model.emitNavEvent(NavigationEvent.NavigateNew(instance.route.withMapArgs(instance.params)))
}
