/*
 * Renders one row of a lazy list of playback speeds as a half-width elevated button labelled with
 * the pair's text, which is bold and accent-coloured when selected. An instance serves as the
 * list's item content, and a tap passes the row's pair to onSelectSpeed.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import com.symetor.ui.theme.accentColor
import com.symetor.ui.theme.darkDefaultTextColor
import com.symetor.ui.theme.darkNormalButtonBgColor

internal class SpeedOptItemsContent(
    private val items: List<Pair<String, Float>>,
    private val currentSpeed: Float,
    private val onSelectSpeed: (Pair<String, Float>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val item: Pair<String, Float> = items[index]
        // Float equality is exact, so currentSpeed must be the very value stored in a pair. For
        // example, 1.5f matches a pair whose second is 1.5f, but a computed value that differs
        // slightly from it matches no row.
        val isSelected: Boolean = item.second == currentSpeed
        val textColor: Color = if (isSelected) accentColor else darkDefaultTextColor
        val itemModifier: Modifier = Modifier.fillMaxWidth(0.5f)
        val itemShape: Shape = ShapeDefaults.Small
        // The selected row uses the full background alpha and the others 0.25. The label sets its
        // own colour, so the transparent contentColor does not hide it.
        val itemColors: ButtonColors =
            ButtonDefaults.buttonColors().copy(
                containerColor = darkNormalButtonBgColor.copy(alpha = if (isSelected) 1f else 0.25f),
                contentColor = Color.Transparent,
            )
        ElevatedButton(
            onClick =
                remember(onSelectSpeed, item) {
                    { onSelectSpeed(item) }
                },
            modifier = itemModifier,
            shape = itemShape,
            colors = itemColors,
        ) {
            Text(
                text = item.first,
                color = textColor,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
