/*
 * Compose pieces for a banner carousel: a loop that advances a PagerState, an overlay with the
 * current title and page number, and a card whose picture is a shared element with the detail
 * page. The loop and the overlay read the same pager state without calling each other.
 */
package com.symetor.ui.clips

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symetor.data.vmodel.VodBean
import com.symetor.ui.theme.componentsRadius
import kotlinx.coroutines.delay

/**
 * Moves [pagerState] one page on every [intervalMs] (after [initialDelayMs]), wrapping to the
 * first page, with a [synchronizeDuration] ms scroll. Runs only while [enableSync].
 * The loop runs as an infinite operation, so UI tests (which pause those) stay idle.
 */
@Composable
fun SmoothPagerAutoMarquee(
    pagerState: PagerState,
    enableSync: Boolean,
    intervalMs: Long,
    initialDelayMs: Long = 0L,
    synchronizeDuration: Int = 500,
) {
    // A change of pager, enableSync or interval cancels the loop and starts a new one, initial
    // delay included; initialDelayMs and synchronizeDuration are not keys, so new values for them
    // apply only after such a restart.
    LaunchedEffect(pagerState, enableSync, intervalMs) {
        if (!enableSync) return@LaunchedEffect
        val loop: suspend () -> Unit = {
            delay(initialDelayMs)
            while (true) {
                delay(intervalMs)
                val count = pagerState.pageCount
                // pageCount is read on each tick, so a changing page list is followed; one page or
                // a drag in progress skips that tick. With 4 pages the order is 0, 1, 2, 3, 0.
                if (count > 1 && !pagerState.isScrollInProgress) {
                    pagerState.animateScrollToPage(
                        (pagerState.currentPage + 1) % count,
                        animationSpec = tween(synchronizeDuration),
                    )
                }
            }
        }
        // When the context has a policy the loop is handed to it; otherwise it runs directly until
        // the effect is cancelled.
        val policy = coroutineContext[InfiniteAnimationPolicy]
        if (policy != null) policy.onInfiniteOperation(loop) else loop()
    }
}

/** The current item's [title] (scrolling when too long) and `page/count` over a banner. */
@Composable
fun BannerIndicatorOverlayMarquee(
    pagerState: PagerState,
    pageCount: Int,
    title: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = componentsRadius,
    dotSize: Dp = 12.dp,
) {
    // Taken modulo pageCount so a pager with more pages than items still shows 1..pageCount, e.g.
    // page 7 of 5 items shows 3; with no items it shows 0.
    val page = if (pageCount > 0) pagerState.currentPage % pageCount + 1 else 0
    Row(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color(0x66000000))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.widthIn(max = 180.dp).basicMarquee())
        // The counter's font size reuses dotSize's number as sp, e.g. 12.dp gives 12.sp.
        Text(" $page/$pageCount", color = Color.White, fontSize = (dotSize.value).sp)
    }
}

/**
 * A banner card: the vod's picture, shared with the detail page under [sharedId], slightly
 * shrunk unless [isFocused]; [showTitle] adds the name at the bottom.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun CarouselVodCard(
    vod: VodBean,
    sharedId: String,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedVisibilityScope,
    showTitle: Boolean = false,
    durationMs: Int = 500,
    isFocused: Boolean = true,
    onClick: () -> Unit,
) {
    // Unfocused cards draw at 94%; graphicsLayer scales only the drawing, so the layout slot keeps
    // its size.
    val scale = if (isFocused) 1f else 0.94f
    with(sharedScope) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .clip(RoundedCornerShape(componentsRadius))
                .clickable(onClick = onClick)
        ) {
            // The shared element is the picture, not the whole card, so only the image travels
            // between screens; the detail page has to use the same sharedId, and the bounds
            // animate over durationMs.
            ThumbnailAsyncImage(
                vod.vodPic,
                Modifier
                    .sharedElement(
                        rememberSharedContentState(sharedId),
                        animatedScope,
                        boundsTransform = { _, _ -> tween(durationMs) },
                    )
                    .fillMaxSize()
            )
            if (showTitle) {
                // name is preferred over vodName; when both are missing the label is empty.
                Text(
                    vod.name ?: vod.vodName.orEmpty(),
                    color = Color.White,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Color(0x66000000)).padding(6.dp),
                )
            }
        }
    }
}
