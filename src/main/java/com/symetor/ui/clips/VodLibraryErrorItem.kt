/*
 * Grid item for a failed load of the paged list: it renders the error text through ErrorView, with
 * a retry action that calls retry on the paging items.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems

import com.symetor.data.vmodel.VodBean

internal class VodLibraryErrorItem(
    private val state: LoadState,
    private val items: LazyPagingItems<VodBean>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope
    ) {
        // Only a LoadState.Error may be passed in, or this cast throws; a null localized message
        // falls back to a fixed text.
        val localizedMessage = (state as LoadState.Error).error.localizedMessage ?: "加载失败"
        // Keyed on items, so a new lambda is built only when a different paging items object
        // arrives.
        val retry = remember(items) { { items.retry() } }
        ErrorView(localizedMessage, retry)
    }
}
