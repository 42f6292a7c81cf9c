/*
 * Renders one page of a horizontal carousel as a card for the vod at that page index, marks it
 * focused when it is the pager's current page, and sends clicks to onSelected with that vod.
 */
package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.symetor.data.vmodel.VodBean
import com.symetor.ui.clips.CarouselVodCard

class TypePageViewPagerItem(
    private val pagerState: PagerState,
    private val vods: List<VodBean>,
    private val categoryId: Int,
    private val sharedScope: SharedTransitionScope,
    private val animatedScope: AnimatedVisibilityScope,
    private val onSelected: (VodBean) -> Unit,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: PagerScope, page: Int) {
        // page must be a valid index into vods. The click lambda is reused until the callback, the
        // list or the page changes.
        val onClick = remember(onSelected, vods, page) { { onSelected(vods[page]) } }
        // The shared-transition id joins the vod id, category id and page, so the same vod shown
        // in two categories or on two pages gets separate ids.
        CarouselVodCard(vods[page],
            sharedId = "${vods[page].id}-$categoryId-page-$page",
            sharedScope = sharedScope,
            animatedScope = animatedScope,
            isFocused = pagerState.currentPage == page,
            onClick = onClick
        )
    }
}
