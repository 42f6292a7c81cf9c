/*
 * Draws one lazy-list row for setting the danmaku display area height: a label with the current
 * percentage above a slider that covers 0.2 to 1 of the area. The caller owns the shared
 * MutableFloatState. The slider writes each new fraction into that state before calling
 * onAreaChange. The percentage text reads the same state, so it updates as the user drags.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.symetor.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.darkNormalButtonBgColor
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.SinglePlayerManagerViewModel

import kotlin.math.roundToInt

internal class DanmakuSettingPanelAreaItem(
    private val fontSize: SinglePlayerManagerViewModel.DanmakuFontSize,
    private val areaValue: MutableFloatState,
    private val onAreaChange: (Float) -> Unit
) {

    /**
     * Declared as an operator extension on LazyItemScope, so it can only be invoked where such a
     * scope is the receiver, such as inside a lazy list item's content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(contentPadding / 2)
        ) {
            // Example: 0.456 becomes 45.6, which rounds to 46. The clamp keeps the label within
            // 20..100, matching the slider range even if the state is set from elsewhere; for
            // example, 0.1 still shows 20%.
            val areaPercent = (areaValue.floatValue * 100)
                .roundToInt()
                .coerceIn(20, 100)
            val areaLines = estimateDanmakuLines(areaValue.floatValue, fontSize)
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) takes all the width left over, which pushes the percentage text
                // against the row's end.
                Text(
                    text = "显示区域高度",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = typographic.bodyLarge
                )
                Text(
                    text = "$areaPercent%",
                    color = Color.White,
                    textAlign = TextAlign.End,
                    style = typographic.bodySmall
                )
            }
            // Updates the local state first, then notifies the caller
            val onValueChange = remember(areaValue, onAreaChange) {
                { it: Float ->
                    areaValue.floatValue = it
                    // There is no onValueChangeFinished, so this fires on every drag step and not
                    // only when the thumb is released.
                    onAreaChange(it)
                }
            }
            // thumbColor is transparent because the thumb lambda draws its own 16dp white circle.
            // The track is narrowed to 4dp inside the 24dp-high slider.
            Slider(
                value = areaValue.floatValue,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .padding(vertical = 0.dp),
                colors = SliderDefaults.colors(
                    thumbColor = Color.Transparent,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = darkNormalButtonBgColor
                ),
                thumb = {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(Color.White, CircleShape)
                    )
                },
                track = { sliderState ->
                    SliderDefaults.Track(
                        sliderState = sliderState,
                        modifier = Modifier.height(4.dp)
                    )
                },
                valueRange = 0.2f..1f
            )
        }
    }
}
