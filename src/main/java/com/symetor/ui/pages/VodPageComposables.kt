/*
 * Keeps composable lambdas as fields of a singleton, so each use on the VOD page gets the same
 * instance rather than a new lambda per call site. The grid-item lambdas run in LazyGridItemScope.
 * The two label rows run in FlowRowScope and are wrapped by RowScope lambdas that place them in a
 * FlowRow with items vertically centered.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.symetor.ui.clips.GenericSectionRowTitle
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.defaultTagBgColor
import compose.icons.TablerIcons
import compose.icons.tablericons.ChevronRight

/** Shared composable lambdas used by the VOD page. */
object VodPageComposables {
    /**
     * Renders the fixed section heading through GenericSectionRowTitle, passing 0.dp as its second
     * argument.
     */
    val guessYouLikeTitle: @Composable LazyGridItemScope.() -> Unit = {
        GenericSectionRowTitle("猜你喜欢", 0.dp)
    }

    /**
     * The gap is twice contentPadding, so a contentPadding of 8.dp gives a 16.dp tall spacer.
     */
    val gridSpacer: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(Modifier.height(contentPadding * 2))
    }

    /**
     * Label and 16.dp chevron share defaultTagBgColor, so the text and icon match; a null
     * contentDescription marks the icon as decorative.
     */
    val introRow: @Composable FlowRowScope.() -> Unit = {
        Text(
            text = "简介",
            color = defaultTagBgColor
        )
        Icon(
            imageVector = TablerIcons.ChevronRight,
            contentDescription = null,
            tint = defaultTagBgColor,
            modifier = Modifier
                .padding(0.dp)
                .size(16.dp)
        )
    }

    // Text button content: "intro" label followed by a chevron
    val introFlowRow: @Composable RowScope.() -> Unit = {
        FlowRow(
            itemVerticalAlignment = Alignment.CenterVertically,
            content = introRow
        )
    }

    /**
     * Mirrors introRow with a different label, so a style change to one must be copied to the
     * other.
     */
    val viewAllRow: @Composable FlowRowScope.() -> Unit = {
        Text(
            text = "查看全部",
            color = defaultTagBgColor
        )
        Icon(
            imageVector = TablerIcons.ChevronRight,
            contentDescription = null,
            tint = defaultTagBgColor,
            modifier = Modifier
                .padding(0.dp)
                .size(16.dp)
        )
    }

    // Text button content: "view all" label followed by a chevron
    val viewAllFlowRow: @Composable RowScope.() -> Unit = {
        FlowRow(
            itemVerticalAlignment = Alignment.CenterVertically,
            content = viewAllRow
        )
    }

    /**
     * Calls VodClarifySubPage with no arguments, so it can be handed over as slot content.
     */
    val clarifySubPage: @Composable () -> Unit = {
        VodClarifySubPage()
    }
}
