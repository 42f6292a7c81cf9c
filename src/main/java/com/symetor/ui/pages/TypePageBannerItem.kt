package com.symetor.ui.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.BannerIndicatorOverlayMarquee
import com.symetor.ui.theme.contentPadding

/**
 * 主分类页顶部“轮播头图 + 指示器”条目（作为 LazyVerticalGrid 的一个 item）。
 *
 * - 当
 *   [banner] 为 null 或 [banner.vodBeans] 为 null 或为空时不渲染任何内容；
 * - 使用 [HorizontalPager] 展示 banner 列表，左右手势切换；
 * - 右下角叠加 [BannerIndicatorOverlayMarquee]，展示当前项名称与页码指示。
 *
 * @param banner 轮播条数据
 * @param pagerState 轮播状态
 * @param realIndex 由页码映射到实际条目索引
 * @param pageCount 轮播总页数
 * @param categoryId 分类 ID
 * @param detailsTransitionScope 详情跳转共享元素作用域
 * @param animatedContentScope 动画作用域
 * @param onSelected 条目点击回调
 */
internal class TypePageBannerItem(
    private val banner: VodSection?,
    private val pagerState: PagerState,
    private val realIndex: (Int) -> Int,
    private val pageCount: Int,
    private val categoryId: Int,
    private val detailsTransitionScope: SharedTransitionScope,
    private val animatedContentScope: AnimatedVisibilityScope,
    private val onSelected: (VodBean) -> Unit
) {
    /**
     * Renders inside a grid item, so the pager fills the cell width and its height comes from the
     * aspect ratio below.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        // Emits nothing when banner is null or its vodBeans is null or empty.
        val beans = banner?.vodBeans?.takeIf { it.isNotEmpty() } ?: return

        // The indicator is declared after the pager, so it draws on top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The height is the width divided by 2.4016063. For example, a 1000dp width gives a
            // height of about 416dp.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .aspectRatio(vpRatio),
                pageSpacing = contentPadding,
            ) { page ->
                TypePageViewPagerItem(
                    pagerState = pagerState,
                    vods = beans,
                    categoryId = categoryId,
                    sharedScope = detailsTransitionScope,
                    animatedScope = animatedContentScope,
                    onSelected = onSelected
                )(this, page)
            }

            // The title follows the current page through realIndex, so realIndex must return a
            // valid index into beans. The page count comes from pageCount, not from beans.size.
            BannerIndicatorOverlayMarquee(
                pagerState = pagerState,
                pageCount = pageCount,
                title = beans[realIndex(pagerState.currentPage)].name.orEmpty(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 2.dp, vertical = 2.dp),
                dotSize = 12.dp
            )
        }
    }
}
