/*
 * Draws a menu item's label as button content in a row, using the caller's color, in bold when
 * selected and normal weight otherwise.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.symetor.utils.truth

internal class SourceOptButtonContent(
    private val item: IOSMenuItem,
    private val color: Color,
    private val selected: Boolean
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // The label is passed to truth along with an empty-string fallback and a non-empty test.
        Text(
            truth(arrayOf(item.label), "") { it.isNotEmpty() },
            color = color,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
