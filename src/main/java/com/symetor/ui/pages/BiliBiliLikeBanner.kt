package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.BannerIndicatorOverlayMarquee
import com.symetor.ui.clips.CarouselVodCard
import com.symetor.ui.theme.contentPadding

/* ------------- 可复用子 Composable ------------- */

/** 轮播 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun BiliBiliLikeBanner(
    banner: VodSection?,
    pagerState: PagerState,
    realIndex: (Int) -> Int,
    pageCount: Int,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    autoPlayMs: Int,
    onSelect: (VodBean) -> Unit
) {
    // A null banner or a null or empty vodBeans list renders nothing; no placeholder takes the
    // carousel's space.
    val videoList = banner?.vodBeans?.takeIf { it.isNotEmpty() } ?: return

    // Later children draw on top of earlier ones, so the name and page overlay sits over the pager
    // at the bottom-right corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 轮播
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(vpRatio),
            pageSpacing = contentPadding
        ) { reindex ->
            key("${videoList[reindex].id}-0-page") {
                // The page index reads videoList directly, so the pager must not have more pages
                // than the list has items. The key ties composition state to the vod id. sharedId
                // also carries the banner's rank and the page index, so two pages with the same vod,
                // here or in another tab's banner, get distinct shared-element ids.
                CarouselVodCard(
                    vod = videoList[reindex],
                    sharedId = "${videoList[reindex].id}-${banner.rankId}-page-$reindex",
                    sharedScope = sharedScope,
                    animatedScope = animatedScope,
                    false,
                    durationMs = autoPlayMs,
                    isFocused = pagerState.currentPage == reindex,
                    onClick = { onSelect(videoList[reindex]) },
                )
            }
        }

        // 名字/页码浮层
        BannerIndicatorOverlayMarquee(
            pagerState = pagerState,
            pageCount = pageCount,
            title = videoList[realIndex(pagerState.currentPage)].name.orEmpty(),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(2.dp, 2.dp),
            cornerRadius = 12.dp
        )
    }
}
