/*
 * Renders one row of a lazy list of source options as a half-width elevated button that is
 * highlighted when its value equals the active source's code. An instance serves as the list's
 * item content, so the list calls invoke with its item scope and an index, and a tap passes that
 * row's item to onSelectSource.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ShapeDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.symetor.data.vmodel.VodSource
import com.symetor.ui.theme.accentColor
import com.symetor.ui.theme.darkDefaultTextColor
import com.symetor.ui.theme.darkNormalButtonBgColor

internal class SourceOptItemsContent(
    private val items: List<IOSMenuItem>,
    private val activeSource: VodSource?,
    private val onSelectSource: (IOSMenuItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws when index is outside items, so the list's item count must equal
        // items.size.
        val item: IOSMenuItem = items[index]
        // With no active source, item.value is compared against null.
        val isSelected: Boolean = item.value == activeSource?.sourceCode
        val textColor: Color = if (isSelected) accentColor else darkDefaultTextColor
        val itemModifier: Modifier = Modifier.fillMaxWidth(0.5f)
        val itemShape: Shape = ShapeDefaults.Small
        // The selected row gets a fully opaque background and the others a quarter alpha. The
        // label's colour is the textColor handed to SourceOptButtonContent, not the transparent
        // contentColor.
        val itemColors: ButtonColors =
            ButtonDefaults.buttonColors().copy(
                containerColor =
                    darkNormalButtonBgColor.copy(
                        alpha = if (isSelected) 1f else 0.25f,
                    ),
                contentColor = Color.Transparent,
            )
        // Keying remember on the callback and the item keeps the same click lambda across
        // recompositions until either of them changes.
        ElevatedButton(
            onClick =
                remember(onSelectSource, item) {
                    { onSelectSource(item) }
                },
            modifier = itemModifier,
            shape = itemShape,
            colors = itemColors,
        ) {
            // SourceOptButtonContent returns a content function, which is invoked at once with the
            // button's RowScope receiver.
            SourceOptButtonContent(
                item = item,
                color = textColor,
                selected = isSelected,
            )(this)
        }
    }
}
