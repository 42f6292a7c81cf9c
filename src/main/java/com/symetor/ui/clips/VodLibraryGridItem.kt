/*
 * Renders one cell of the vod library grid from paged data. Indexing the LazyPagingItems yields
 * the loaded VodBean or null. A loaded bean becomes a media card whose click calls onVodClick with
 * the global view model, the query state and the bean's id. A null slot draws a fixed-size
 * translucent rounded box instead.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems

import com.symetor.data.vmodel.SearchVodRequest
import com.symetor.data.vmodel.VodBean
import com.symetor.ui.vm.GlobalViewModel

/**
 * 点播库网格条目，数据未加载时显示占位块
 */
internal class VodLibraryGridItem(
    private val items: LazyPagingItems<VodBean>,
    private val queryState: State<SearchVodRequest>,
    private val globalViewModel: GlobalViewModel
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Indexing LazyPagingItems also reports access at this position to the paging library,
        // which may load nearby pages; null means this slot is not loaded yet.
        val item = items[index]
        if (item != null) {
            // The item is part of the key, so when a different bean appears at this index a new
            // lambda carrying its id is built.
            val onClick = remember(queryState, globalViewModel, item) {
                { onVodClick(globalViewModel, queryState, item.id) }
            }
            GenericMediaRowCardGridCard(
                item = item,
                onClick = onClick
            )
        } else {
            // The box is 180dp tall with 10dp rounded corners and black at low alpha, so the grid
            // keeps its layout until the item arrives.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x11000000))
            )
        }
    }
}
