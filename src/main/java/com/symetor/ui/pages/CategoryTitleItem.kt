/*
 * Renders a section's title row as a lazy-grid item, in two equivalent forms: a private extension
 * composable and an internal class holding the section, whose Content extension does the same.
 * Both pick the title with truth from rankTitle then rankName, using isNotEmpty as the test and an
 * empty string as fallback, and show it without vertical padding.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.GenericSectionRowTitle
import com.symetor.utils.truth

/** 分类标题 */
@Composable
private fun LazyGridItemScope.CategoryTitleItem(category: VodSection) {
    val title = truth(arrayOf(category.rankTitle, category.rankName), fallback = "") { it.isNotEmpty() }
    GenericSectionRowTitle(
        title = title,
        paddingVertical = 0.dp
    )
}

/**
 * 分类标题行（作为 LazyVerticalGrid 的一个 item）。
 *
 * 渲染说明：
 * - 以 [GenericSectionRowTitle] 展示；
 * - 优先显示 [VodSection.rankTitle]，为空时回退到 [VodSection.rankName]；
 * - 垂直内边距设置为 0。
 *
 * @param category 分类数据（包含标题与名称等展示字段）
 */
internal class CategoryTitleItem(
    private val category: VodSection
) {
    /**
     * The LazyGridItemScope receiver means Content can only be called inside a lazy grid item
     * block.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        GenericSectionRowTitle(
            title = truth(arrayOf(category.rankTitle, category.rankName), "") { it.isNotEmpty() },
            paddingVertical = 0.dp
        )
    }
}
