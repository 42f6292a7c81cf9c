/*
 * Builds a vertical grid page from optional sections: a carousel row, ranked sections each with a
 * header and cards, one native ad row, an optional topics block and a bottom spacer.
 * Type0PageViewContent is a composable function object whose invoke builds the grid content lambda
 * once per set of keyed inputs and hands it to LazyVerticalGrid with the stored column count,
 * spacing and grid state. Full-row items span maxLineSpan, so they take the whole row whatever
 * cols is, while card items fill one cell each.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodSection
import com.symetor.ui.ad.NativeAdController
import com.symetor.utils.truth

/**
 * cols sets the fixed column count, spacing is the left and right content padding, and gutter is
 * both the top and bottom content padding and the gap between cells; pagerState, realIndex,
 * pageCount and durationMs are only passed on to PagerViewNew.
 */
private class Type0PageViewContent(
    private val cols: Int,
    private val spacing: Dp,
    private val gutter: Dp,
    private val gridState: LazyGridState,
    private val banner: VodSection?,
    private val pagerState: PagerState,
    private val sharedScope: SharedTransitionScope,
    private val animatedScope: AnimatedVisibilityScope,
    private val onSelected: (VodBean) -> Unit,
    private val realIndex: (Int) -> Int,
    private val pageCount: Int,
    private val yunying: List<VodSection>?,
    private val adController: NativeAdController,
    private val topics: List<VodSection>?,
    private val durationMs: Int,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // The content lambda is remembered against every value it captures, so a recomposition
        // with the same inputs reuses it; cols, spacing, gutter and gridState are not keys because
        // only LazyVerticalGrid reads them.
        val buildGrid: LazyGridScope.() -> Unit =
            remember(
                banner,
                pagerState,
                sharedScope,
                animatedScope,
                onSelected,
                realIndex,
                pageCount,
                yunying,
                adController,
                topics,
                durationMs,
            ) {
                {
                    // 轮播
                    item(
                        key = "0-view-pager",
                        span = { GridItemSpan(maxLineSpan) }) {
                        // The carousel item is always added, which keeps its key stable, and a
                        // null banner or an empty list makes it render nothing.
                        val carousel = banner?.vodBeans.orEmpty()
                        if (carousel.isNotEmpty()) {
                            PagerViewNew(
                                carousel, pagerState,
                                realIndex, pageCount,
                                sharedScope, animatedScope,
                                durationMs,
                                onCenterSelected = onSelected
                            )
                        }
                    }
                    // 运营位区
                    yunying?.mapIndexed { sectionIndex, section ->
                        item(
                            key = "${section.rankId}-0-${section.rankName}",
                            span = { GridItemSpan(maxLineSpan) }) {
                            // A null rank name shows as an empty one-line label that still takes a
                            // full row.
                            Text(
                                section.rankName ?: "",
                                color = if (isPhone) textSoftColor else textPrimaryColor,
                                fontSize = if (isPhone) 12.sp else 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .padding(start = 6.dp, end = 6.dp, bottom = 4.dp)
                            )
                        }
                        val vods = section.vodBeans.orEmpty()
                        // Keys combine the section position, rank id, vod id and list index, so
                        // the same vod repeated within one section or across sections still gets
                        // distinct keys; for section 1 with rank 7, vod 42 at index 0 gets
                        // "yunying-1-7-42#0".
                        itemsIndexed(
                            vods,
                            key = { i, vod -> "yunying-$sectionIndex-${section.rankId}-${vod.id}#$i" }) { index, vod ->
                            val cardKey = "yunying-s$sectionIndex-v${vod.id}"
                            // Only the first vod of each section uses the full card and later ones
                            // use the compact card, so with cols 3 and four vods the first row
                            // holds the full card and two compact ones, and the fourth wraps to
                            // the next row.
                            when (index) {
                                0 -> VodCard(vod, cardKey, sharedScope, animatedScope, onSelected)
                                else -> CompactVodCard(
                                    vod,
                                    cardKey,
                                    sharedScope,
                                    animatedScope,
                                    onSelected
                                )
                            }
                        }
                    }
                    // 原生广告(整行)
                    item(
                        key = "0-native-ad",
                        span = { GridItemSpan(maxLineSpan) }) {
                        // One ad row is added per page after all ranked sections, whether or not
                        // any section exists.
                        NativeAdSlot(adController = adController)
                    }
                    // 精选专题/推荐(可选)
                    topics?.map { t ->
                        VodBean(
                            t.rankId ?: 0,
                            // 取第一个非空的名称
                            truth(arrayOf(t.rankTitle, t.rankName), "") { e -> e.isNotEmpty() },
                            vodPic = t.rankPic ?: "",
                            isTopic = true
                        )
                    }
                        ?.let { cates ->
                            item(
                                key = "home-0-精选专题",
                                span = { GridItemSpan(maxLineSpan) },
                            ) {// 精选专题标题：
                                // A non-null but empty topics list still adds this header with no
                                // cards after it; only a null list skips it.
                                TitleTxt("🧩 精选专题")
                            }
                            // Each card is a VodBean built from a topic and flagged isTopic, with
                            // rankId or 0 as its id and an empty picture for a null rankPic; the
                            // #index suffix keeps keys distinct when several topics fall back to
                            // id 0.
                            itemsIndexed(
                                cates,
                                key = { index, vod -> "cate-t-0-${vod.id}#$index" }
                            ) { _, vod ->
                                VodCard(
                                    vod,
                                    "cate-t-0-${vod.id}",
                                    sharedScope,
                                    animatedScope,
                                    onSelected
                                )
                            }
                        }
                    // 底部安全留白（避免导航栏遮挡）
                    item {
                        // isUi picks system navigation bar insets, and otherwise the spacer is a
                        // fixed 120 dp gap.
                        Spacer(
                            modifier =
                                if (isUi) Modifier.navigationBarsPadding()
                                else Modifier.height(120.dp)
                        )
                    }
                }
            }
        // GridCells.Fixed needs cols of at least 1; with spacing 8.dp and gutter 12.dp the grid
        // gets 8 dp on each side, 12 dp above the carousel and below the spacer, and 12 dp between
        // rows and columns.
        LazyVerticalGrid(GridCells.Fixed(cols), Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(spacing, gutter),
            verticalArrangement = Arrangement.spacedBy(gutter),
            horizontalArrangement = Arrangement.spacedBy(gutter),
            content = buildGrid
        )
    }
}
