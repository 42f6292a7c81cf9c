package com.symetor.ui.overrides

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Tabs for the pages of [pagerState]: the current page's tab is selected, a tap scrolls to its page. */
@Composable
fun ScrollableTabRowSized(modifier: Modifier, items: List<String>, pagerState: PagerState) {
    val scope = rememberCoroutineScope()
    ScrollableTabRowSizedSimple(modifier, items, pagerState.currentPage) { index ->
        scope.launch { pagerState.animateScrollToPage(index) }
    }
}

/** A scrollable row of text tabs; nothing is drawn while [items] is empty. */
@Composable
fun ScrollableTabRowSizedSimple(
    modifier: Modifier = Modifier,
    items: List<String>,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
) {
    if (items.isEmpty()) return
    ScrollableTabRow(
        selectedTabIndex = selectedIndex.coerceIn(0, items.lastIndex),
        modifier = modifier,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
    ) {
        items.forEachIndexed { index, label ->
            Tab(selected = index == selectedIndex, onClick = { onItemClick(index) }, text = { Text(label) })
        }
    }
}
