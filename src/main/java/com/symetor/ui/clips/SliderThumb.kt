/*
 * Supplies a custom slider thumb, a 14 dp white filled circle, typed to take the slider's state as
 * Material 3 thumb slots expect.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.symetor.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The SliderState argument is ignored, so the thumb looks the same at every value and while
 * dragging; the opt-in is needed because SliderState is experimental.
 */
internal val SliderThumb:
        @Composable() ((SliderState) -> Unit) =
    {
        Box(modifier = Modifier.size(14.dp).background(Color.White,
                                                       CircleShape))
    }
