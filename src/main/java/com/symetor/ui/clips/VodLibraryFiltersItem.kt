/*
 * Full-width grid item that renders the dynamic filter controls for the vod library. The filter
 * list is read from a State, so the item recomposes when that list changes. FiltersDynamic
 * receives two callbacks that set the pager lock on TypedPagesScreenViewModel, and it also
 * receives the VodLibraryViewModel as passed in.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.symetor.ui.vm.TypedPagesScreenViewModel
import com.symetor.ui.vm.VodLibraryViewModel

import unnamed.FilterableTyped

/**
 * 点播库筛选条目，操作筛选时锁定分页滑动
 */
internal class VodLibraryFiltersItem(
    private val viewModel: TypedPagesScreenViewModel,
    private val vm: VodLibraryViewModel,
    private val types: State<List<FilterableTyped>?>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A null list becomes an empty list rather than skipping the filters, so
            // FiltersDynamic is still called.
            val typeList = types.value ?: emptyList()
            // Both callbacks are remembered per viewModel, so FiltersDynamic gets stable lambdas;
            // which events call lock and unlock is decided inside FiltersDynamic.
            val lockPager = remember(viewModel) {
                { viewModel.setPagerLock(true) }
            }
            val unlockPager = remember(viewModel) {
                { viewModel.setPagerLock(false) }
            }
            // Arguments are positional: the filter list, then the lock callback, then the unlock
            // callback, then the library view model.
            FiltersDynamic(
                typeList,
                lockPager,
                unlockPager,
                vm
            )
        }
    }
}
