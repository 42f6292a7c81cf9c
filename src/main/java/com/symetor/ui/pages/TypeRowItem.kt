/*
 * Shows category names as a scrollable tab row in one grid item; the highlight comes from the
 * shared selectIndex state, which a tap updates before calling whenClick in a coroutine.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.symetor.ui.overrides.ScrollableTabRowSizedSimple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 主分类页顶部的分类选择行（作为 LazyVerticalGrid 的一个 item）。
 *
 * 渲染说明：
 * - 以 ScrollableTabRowSizedSimple 展示分类名称列表；
 * - 用户点击后在协程中更新选中索引，并回调 [whenClick]。
 *
 * @param typeList 分类名称列表
 * @param scope 协程作用域，用于更新选中索引
 * @param whenClick 点击分类后的回调
 * @param selectIndex 可变状态，保存当前选中索引
 */
internal class TypeRowItem(
    private val typeList: List<String>,
    private val scope: CoroutineScope,
    private val whenClick: (String) -> Unit,
    private val selectIndex: MutableIntState
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // Keyed on scope, typeList and whenClick, the remembered click handler is rebuilt only
        // when one of them changes.
        ScrollableTabRowSizedSimple(
            modifier = Modifier.fillMaxWidth(),
            items = typeList,
            selectedIndex = selectIndex.intValue,
            onItemClick = remember(scope, typeList, whenClick) {
                { index ->
                    scope.launch {
                        // Setting the state first means the highlight moves before the callback
                        // runs.
                        selectIndex.intValue = index
                        // index is used unchecked, so it must lie in 0 until typeList.size.
                        whenClick(typeList[index])
                    }
                }
            }
        )
    }
}
