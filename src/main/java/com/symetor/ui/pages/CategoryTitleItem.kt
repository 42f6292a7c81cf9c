package com.symetor.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.symetor.data.vmodel.VodSection
import com.symetor.ui.clips.GenericSectionRowTitle
import com.symetor.utils.truth

/** 分类标题 */
@Composable
private fun CategoryTitleItem(category: VodSection) {
    // Candidates that are empty fail the predicate, and "" is used when none passes.
    val title = truth(category.rankTitle, category.rankName, fallback = "") { it.isNotEmpty() }
    GenericSectionRowTitle(
        sectionTitle = title,
        marginTop = 0.dp
    )
}
