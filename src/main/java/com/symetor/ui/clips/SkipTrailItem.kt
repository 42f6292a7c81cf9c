/*
 * Renders a lazy-list item, written as a class that is itself a composable function of
 * LazyItemScope, that shows a label, the trail length in whole seconds, and a slider that edits
 * that length. trailLen, checked and headLen are state holders owned by the caller. The item reads
 * trailLen to draw and writes it while dragging. It reads checked and headLen only when a drag
 * ends, and then passes all three to onUpdate.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.darkNormalButtonBgColor
import com.symetor.ui.theme.typographic

/**
 * The parameters are state holders, not plain values, so a change made elsewhere shows up without
 * rebuilding this object. For example, if headLen changes after this item was created, the next
 * onUpdate still reports the new head length.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class SkipTrailItem(
    private val trailLen: MutableIntState,
    private val maxDuration: Int,
    private val onUpdate: (Boolean, Pair<Int, Int>) -> Unit,
    private val checked: MutableState<Boolean>,
    private val headLen: MutableIntState
) : @Composable (LazyItemScope) -> Unit {

    /**
     * itemScope is unused. The two rows are stacked with half of contentPadding between them.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) = Column(
        verticalArrangement = Arrangement.spacedBy(contentPadding / 2)
    ) {
        // Both texts have weight 1, so the label takes the left half of the row and the value
        // takes the right half.
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // The label is fixed and does not change with any state.
            Text(
                text = "片尾时长",
                modifier = Modifier.weight(1.0f),
                color = Color.White,
                style = typographic.bodySmall
            )
            // trailLen is read here, so every change from the slider recomposes this text. A drag
            // landing on 12.8 shows "12s".
            Text(
                text = "${trailLen.intValue}s",
                modifier = Modifier.weight(1.0f),
                color = Color.White,
                textAlign = TextAlign.End,
                style = typographic.bodySmall
            )
        }
        // The slider gets a custom thumb and track. The thumb's interaction source is remembered,
        // so the same instance is kept across recompositions.
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Range is 0 to maxDuration with no steps, and each move truncates to Int, so 12.8 is
            // stored as 12. onUpdate fires only when a drag ends, with the current checked state
            // and the pair ordered head first, then trail.
            Slider(
                value = trailLen.intValue.toFloat(),
                onValueChange = { newValue ->
                    trailLen.intValue = newValue.toInt()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .padding(
                        vertical = 0.dp
                    ),
                valueRange = 0f..maxDuration.toFloat(),
                steps = 0,
                onValueChangeFinished = {
                    onUpdate(checked.value, headLen.intValue to trailLen.intValue)
                },
                colors = SliderDefaults.colors(
                    thumbColor = Color.Transparent,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = darkNormalButtonBgColor
                ),
                thumb = {
                    SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
                },
                track = { sliderState ->
                    SliderDefaults.Track(sliderState = sliderState)
                }
            )
        }
    }
}
