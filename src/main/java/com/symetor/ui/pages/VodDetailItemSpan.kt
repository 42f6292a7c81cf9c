/*
 * Computes a grid item's span by passing the scope, index and item at that index to span; indices
 * beyond items throw.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class VodDetailItemSpan(private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
