/*
 * Shows a recommend screen: a top bar over a horizontal pager with one page per category from
 * TypedPagesScreenViewModel. TypedViewPager gives one PagerState to both the tab row and the
 * pager, so tabs and swipes stay in step. It also asks the view model to load data for whichever
 * page becomes current. Each page is picked by category id, and the two page views each collect a
 * page-state flow into a three-column lazy grid. That grid has an auto-advancing banner, and taps
 * on its items become navigation events sent through GlobalViewModel.emitNavEvent.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewDynamicColors
import androidx.compose.ui.tooling.preview.PreviewFontScale
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.config.RouteInstance
import com.symetor.data.vmodel.CategoryType
import com.symetor.data.vmodel.VodBean
import com.symetor.ui.ad.rememberNativeAdController
import com.symetor.ui.clips.EmptyBoxWith
import com.symetor.ui.clips.EnhancedPullRefreshLoad
import com.symetor.ui.clips.ImmersiveTopBarWithBodyView
import com.symetor.ui.clips.SmoothPagerAutoMarquee
import com.symetor.ui.clips.VodLibraryScreen
import com.symetor.ui.overrides.ScrollableTabRowSized
import com.symetor.ui.theme.Nb_mobileTheme
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.TypedPagesScreenViewModel
import com.symetor.utils.truth
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Bundles three preview annotations so that one annotation produces screen-size, font-scale and
 * dynamic-color previews together.
 */
@PreviewScreenSizes
@PreviewFontScale
@PreviewDynamicColors
annotation class DefaultPreviewAnnotation

const val vpRatio = 2.4016063f


/**
 * Collects the category list with lifecycle awareness and puts TypedViewPager in the body slot of
 * the immersive top-bar layout, with HomeTopBar in the top-bar slot.
 */
@Composable
@DefaultPreviewAnnotation
fun RecommendScreenPageView(
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    model: TypedPagesScreenViewModel = hiltViewModel(),
) {
    val typeList by model.typeList.collectAsStateWithLifecycle()

    ImmersiveTopBarWithBodyView(
        {
            HomeTopBar(ViewPageTopTitle.title.value, "")
        }
    ) {
        TypedViewPager(
            typeList,
            sharedScope = sharedScope, animatedScope = animatedScope,
        )
    }
}

/**
 * Builds the tab row and pager over the given categories and triggers a data load each time the
 * current page or the list changes.
 */
@Composable
fun TypedViewPager(
    items: List<CategoryType>,
    model: TypedPagesScreenViewModel = hiltViewModel(),
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope
) {
    // Page count is a lambda, so the pager reads the current list size on each layout. If the list
    // grows from 3 to 5 items, 5 pages appear while the same remembered state is kept.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // While this flow holds true, swiping the pager by hand is turned off through
    // userScrollEnabled below.
    val lockViewPager by model.lockViewPager.collectAsState()
    // Reading currentPage here recomposes this function on each page change, which restarts the
    // effect keyed on it.
    val currentPage = pagerState.currentPage

    // Each restart collects at once, so the current page gets at least one load request.
    // distinctUntilChanged then drops repeated (page, size) pairs. For example, swiping to page 2
    // of 4 emits (2, 4) and passes items[2].id to dynamicLoadCurrentTypePageData.
    LaunchedEffect(currentPage, items) {
        snapshotFlow { pagerState.currentPage to items.size }
            .distinctUntilChanged()
            .collect { (page, _) ->
                if (page in items.indices) {
                    model.dynamicLoadCurrentTypePageData(items[page].id)
                }
            }
    }
    // Keyed on Unit, so onDispose runs only once, when TypedViewPager leaves composition, and
    // calls reset on the pager state.
    DisposableEffect(Unit) {
        onDispose {
            pagerState.reset()
        }
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tab labels are mapped from the same list in the same order and share pagerState, so tab
        // i always refers to page i.
        ScrollableTabRowSized(
            Modifier.padding(horizontal = 6.dp),
            items.map {
                it.name
            },
            pagerState
        )

        // beyondViewportPageCount = 1 also composes one page beyond the visible one on each side,
        // so a neighbouring category starts collecting its flow before the user swipes to it.
        // Pages are keyed by category id, so ids must be distinct within items.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = !lockViewPager,
            key = { index ->
                items[index].id
            },
        ) { page ->
            when (items[page].id) {
                0 -> {
                    Type0PageView(sharedScope = sharedScope, animatedScope = animatedScope)
                }

                1000 -> {
                    VodLibraryScreen()
                }

                else -> {
                    TypePageView(
                        items[page].id, sharedScope, animatedScope
                    )
                }
            }
        }
    }
}

/**
 * Renders the page for category id 0 as a grid of full-width sections: banner, FenLeiComponent,
 * yunYing list, native ad slot and topics.
 */
@Composable
fun Type0PageView(
    modifier: Modifier = Modifier,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    model: GlobalViewModel = hiltViewModel(),
    viewModel: TypedPagesScreenViewModel = hiltViewModel(),
) {
    // Kept as a State object rather than delegated only, so later reads of state.value and the
    // delegated data read the same snapshot.
    val state = viewModel.type0PageFlow.collectAsStateWithLifecycle()
    val loadingState = viewModel.isLoading.collectAsState()
    val data by state
    // Restarts on each new data value and prints it to standard output.
    LaunchedEffect(data) {
        println(data)
    }
    // The remembered ad controller is placed in the grid as its own full-width item, between the
    // yunYing list and the topics.
    val controller = rememberNativeAdController(
        adSlotId = "global_0_native_stream",
        unitId = "YOUR_PLACEMENT_ID",
        playId = "feed"
    )
    // Category entries go to Route.Topic through NavigateTo, with rankId and a rankName. The
    // rankName comes from truth applied to vod.name and vod.vodName, with an empty-string default
    // and an isNotBlank test. All other entries go to Route.Vod through NavigateNew, with only the
    // id.
    fun onSelected(vod: VodBean) {
        if (vod.isCategory()) {
            val routeInstance = RouteInstance(
                id = vod.id.toString(),
                route = Route.Topic,
                params = mutableMapOf(
                    "rankId" to vod.id,
                    "rankName" to truth(arrayOf(vod.name, vod.vodName), "") { m -> m.isNotBlank() }
                )
            )
            model.emitNavEvent(
                NavigationEvent.NavigateTo(routeInstance.route.withMapArgs(routeInstance.params))
            )
        } else {
            val routeInstance =
                RouteInstance(
                    id = vod.id.toString(),
                    route = Route.Vod,
                    params = mutableMapOf("id" to vod.id)
                )

            model.emitNavEvent(
                NavigationEvent.NavigateNew(
                    routeInstance.route.withMapArgs(routeInstance.params)
                )
            )
        }
    }

    // These are read from state.value on every recomposition, so they always match the data the
    // LaunchedEffect above saw.
    val banner = state.value.banner
    val yunYing = state.value.yunYing
    val topics = state.value.topics

    // A null banner or null vodBeans gives 0 pages.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { banner?.vodBeans?.size ?: 0 })

    // gutter is half of contentPadding. With 16.dp, for example, the grid gets 16.dp side padding
    // plus 8.dp top/bottom padding and 8.dp spacing between items.
    val spacing = contentPadding
    val gutter = spacing / 2

    val gridState = rememberLazyGridState()

    val pageCount = pagerState.pageCount
    // Maps any (possibly negative) index onto the banner pages
    val realIndex = remember(pageCount) { { idx: Int -> ((idx % pageCount) + pageCount) % pageCount } }


    // Advances the same pagerState that the banner shows. Its intervalMs of 6000 matches the
    // autoPlayMs passed to BiliBiliLikeBanner.
    SmoothPagerAutoMarquee(
        pagerState = pagerState,
        enableSync = true,
        intervalMs = 6000,
        initialDelayMs = 2500L,
        synchronizeDuration = 800,
    )


    // The refresh indicator follows the shared isLoading flow. A pull calls refresh(0), 0 being
    // the category id that TypedViewPager sends to this page.
    EnhancedPullRefreshLoad(
        modifier = modifier,
        loadingState.value,
        onRefresh = {
            viewModel.refresh(0)
        }
    ) {
        // isEmpty is true only when banner and its vodBeans both exist and the list is empty. A
        // null banner compares null == 0, which is false, so the grid is still shown.
        EmptyBoxWith(
            isEmpty = banner?.vodBeans?.size == 0
        ) {
            PaddingCompositionLocalProvider(
                horizontal = 3
            ) {
                // All items on this page span maxLineSpan, which is 3 here, so each section fills
                // a whole row despite the three fixed columns.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = spacing, vertical = gutter),
                    verticalArrangement = Arrangement.spacedBy(gutter),
                    horizontalArrangement = Arrangement.spacedBy(gutter)
                ) {
                    item(
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        // Gets the same pagerState, pageCount and realIndex built above, so the
                        // banner and the marquee agree on the current page.
                        BiliBiliLikeBanner(
                            banner = banner,
                            sharedScope = sharedScope,
                            animatedScope = animatedScope,
                            onSelect = { onSelected(it) },
                            pagerState = pagerState,
                            autoPlayMs = 6000,
                            realIndex = realIndex,
                            pageCount = pageCount,
                        )
                    }
                    item(
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        FenLeiComponent(
                            {

                            }
                        )
                    }
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        YunYingVodComponent(
                            yunYing,
                            animatedScope,
                            sharedScope,
                            onSelect = {
                                onSelected(it)
                            }
                        )
                    }
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        NativeAdSlot(adController = controller)
                    }
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        // Topic taps use the same onSelected, so a category entry opens
                        // Route.Topic and any other entry opens Route.Vod.
                        TopicComponent(
                            topics,
                            sharedScope = sharedScope,
                            animatedScope = animatedScope,
                            onSelect = {
                                onSelected(it)
                            }
                        )
                    }
                }
            }
        }
    }


}

/**
 * Renders the page for any other category id. It shows a banner, an optional sub-type tab row,
 * then the yunYing and categories sections, where the header spans the full width and each vod
 * takes one cell of the three columns.
 */
@Composable
fun TypePageView(
    categoryId: Int,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    model: GlobalViewModel = hiltViewModel(),
    viewModel: TypedPagesScreenViewModel = hiltViewModel(),
) {
    // The flow is chosen by categoryId, so each pager page collects only its own category's state.
    val state = viewModel.getPageFlowByType(categoryId).collectAsStateWithLifecycle()
    // This is the same isLoading flow that Type0PageView reads. Pages sharing one view model
    // instance therefore show one loading state.
    val loadingState = viewModel.isLoading.collectAsState()
    val data by state
    LaunchedEffect(data) {
        println(data)
    }
    val scope = rememberCoroutineScope()
    // Only non-category items navigate: NavigateNew to Route.Vod carrying both the vod id and this
    // page's categoryId as tid. Taps on category items do nothing here.
    fun onSelected(vod: VodBean) {
        if (!vod.isCategory()) {
            val routeInstance =
                RouteInstance(
                    id = vod.id.toString(),
                    route = Route.Vod,
                    params = mutableMapOf("id" to vod.id, "tid" to categoryId)
                )
            model.emitNavEvent(
                NavigationEvent.NavigateNew(
                    routeInstance.route.withMapArgs(routeInstance.params)
                )
            )
        }
    }
    val banner = state.value.banner
    val yunYing = state.value.yunYing
    val categories = state.value.categories
    val typeList = state.value.typeList ?: emptyList()
    // Remembered without a key, so the selected tab starts at 0 and survives recomposition but not
    // leaving composition.
    var selectIndex by remember {
        mutableIntStateOf(0)
    }
    // Same page-count rule as the banner on the id-0 page: no banner or no vodBeans means 0 pages.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { banner?.vodBeans?.size ?: 0 })

    // Builds the route id from the category and class. For example, categoryId 5 and cls "Action"
    // give "5-Action". It then navigates with NavigateTo to Route.VodLibrary, passing tid and
    // class.
    fun onWhenClick(cls: String) {
        val routeInstance =
            RouteInstance(
                id = "$categoryId-$cls",
                route = Route.VodLibrary,
                params = mutableMapOf("tid" to categoryId, "class" to cls)
            )
        model.emitNavEvent(
            NavigationEvent.NavigateTo(routeInstance.route.withMapArgs(routeInstance.params))
        )
    }

    val spacing = contentPadding
    val gutter = spacing / 2

    val gridState = rememberLazyGridState()

    val pageCount = pagerState.pageCount

    SmoothPagerAutoMarquee(
        pagerState = pagerState,
        enableSync = true,
        intervalMs = 6000,
        initialDelayMs = 2500L,
        synchronizeDuration = 800,
    )

    // Maps any (possibly negative) index onto the banner pages
    val realIndex = remember(pageCount) { { idx: Int -> ((idx % pageCount) + pageCount) % pageCount } }

    EnhancedPullRefreshLoad(
        modifier = Modifier,
        loadingState.value,
        onRefresh = {}
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(horizontal = spacing, vertical = gutter),
            verticalArrangement = Arrangement.spacedBy(gutter),
            horizontalArrangement = Arrangement.spacedBy(gutter)
        ) {
            // The fixed key keeps the banner item's identity across data changes, so its slot in
            // the grid is kept.
            item(
                key = "x-view-pager",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                BiliBiliLikeBanner(
                    banner = banner,
                    sharedScope = sharedScope,
                    animatedScope = animatedScope,
                    onSelect = { onSelected(it) },
                    pagerState = pagerState,
                    autoPlayMs = 6000,
                    realIndex = realIndex,
                    pageCount = pageCount,
                )
            }
            // The tab row appears only when there are sub-types. Its key embeds the list's string
            // form, for example "typeList-str-[A, B]", so a changed list yields a new item.
            if (typeList.isNotEmpty()) {
                item(
                    key = "typeList-str-$typeList",
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    // Each click stores the index first, then reads typeList[selectIndex]. The tab
                    // shown as selected and the class sent to VodLibrary therefore come from the
                    // same index.
                    StickyPagerTabRow(
                        tabs = typeList,
                        selectedIndex = selectIndex,
                        onTabClick = { index ->
                            scope.launch {
                                selectIndex = index
                                onWhenClick(typeList[selectIndex])
                            }
                        }
                    )
                }
            }

            yunYing?.let {   // 使用 ?. 确保非空，it 是 List<VodSection>
                it.forEachIndexed { index, section ->  // 遍历每个 VodSection
                    // 添加 section header（rankName + rankId）
                    item(
                        key = "${section.rankId}-0-${section.rankName}",
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = section.rankName ?: "",
                                style = MaterialTheme.typography.titleSmall,
                                fontSize = 17.sp,
                                color = LocalContentColor.current,
                                textAlign = TextAlign.Start,
                            )
                            Spacer(Modifier.weight(1f))
                            Spacer(Modifier.width(5.dp))
                        }
                    }
                    val items = section.vodBeans ?: emptyList()
                    // Each vod takes one cell, three per row. Its key combines section index,
                    // rankId, vod id and position, so a vod listed twice stays distinct. For
                    // example, section 1, rankId 7, vod 42 at position 0 gives "yunying-1-7-42#0".
                    itemsIndexed(
                        items = items,
                        key = { idx, v -> "yunying-$index-${section.rankId}-${v.id}#$idx" }
                    ) { idx, vod ->
                        VodItem(
                            vod = vod,
                            modifier = Modifier.padding(2.dp),
                            sharedScope = sharedScope,
                            animatedScope = animatedScope,
                            onSelect = {
                                onSelected(vod)
                            },
                            onStateChange = {

                            },
                        )
                    }
                }
            }

            categories?.let {
                // This header has no key, so the grid tracks it by position. The vod keys use a
                // "cate-" prefix so they cannot match the "yunying-" keys above.
                for (index in it.indices) {
                    val section = it[index]
                    item(
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        Text(
                            text = section.rankName ?: "",
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }

                    // 该分类下的影片（带 key，保持稳定）
                    itemsIndexed(
                        items = section.vodBeans ?: emptyList(),
                        key = { idx, v -> "cate-$index-${section.rankId}-${v.id}#$idx" }
                    ) { idx, vod ->
                        VodItem(
                            vod = vod,
                            modifier = Modifier.padding(2.dp),
                            sharedScope = sharedScope,
                            animatedScope = animatedScope,
                            onSelect = { onSelected(vod) },
                            onStateChange = { },
                        )
                    }
                }
            }
            // An empty item that takes one cell at the end of the grid.
            item {
            }
        }
    }
}


/**
 * Previews only the theme wrapper with empty content, rendered at each size, font scale and
 * dynamic-color setting that DefaultPreviewAnnotation brings in.
 */
@DefaultPreviewAnnotation
@Composable
fun DefaultPagePreview() {
    Nb_mobileTheme {
    }
}
