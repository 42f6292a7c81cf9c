/*
 * Grid item for a failed load of a further page: it shows the error's message through ErrorView,
 * and its retry action asks the paging items to retry.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems

import com.symetor.data.vmodel.VodBean

internal class VodLibraryAppendErrorItem(
    private val state: LoadState,
    private val items: LazyPagingItems<VodBean>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope
    ) {
        // The cast throws unless state is LoadState.Error; a fixed fallback text is used when the
        // error has no localized message.
        val localizedMessage = (state as LoadState.Error).error.localizedMessage ?: "加载更多失败"
        // Remembered per items instance, so the retry lambda keeps its identity across
        // recompositions.
        val retry = remember(items) { { items.retry() } }
        ErrorView(localizedMessage, retry)
    }
}
