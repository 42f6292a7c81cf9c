/*
 * Draws one lazy-list row as a history card for items[index], reporting clicks to onItemClick with
 * that entity.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.symetor.persist.VodViewHistoryEntity

class HistoryItemContent(
    private val items: List<VodViewHistoryEntity>,
    private val onItemClick: (VodViewHistoryEntity) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both the callback and the item, so recomposition reuses the click lambda until
        // either one changes.
        val click = remember(onItemClick, item) { { onItemClick(item) } }
        HistoryCard(entity = item, onClick = click)
    }
}
