/*
 * Renders a category's ranking heading as a single LazyVerticalGrid item through
 * GenericSectionRowTitle.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.GenericSectionRowTitle
import com.symetor.utils.truth

/**
 * 某分类下的榜单标题行（作为 LazyVerticalGrid 的一个 item）。
 *
 * 渲染说明：
 * - 复用 [GenericSectionRowTitle]；
 * - 文案优先使用 [VodSection.rankTitle]，为空则回退到 [VodSection.rankName]；
 * - 纵向内边距为 0。
 *
 * @param category 分类数据（用于提取标题文本）
 */
internal class RankTitleItem(
    private val category: VodSection
) {
    /**
     * Being a member extension, it needs both a RankTitleItem and a LazyGridItemScope receiver,
     * e.g. with(item) { Content() } inside a grid item block.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        // truth receives rankTitle then rankName, an empty-string default and the isNotEmpty test.
        GenericSectionRowTitle(
            title = truth(arrayOf(category.rankTitle, category.rankName), "") { it.isNotEmpty() },
            paddingVertical = 0.dp
        )
    }
}
