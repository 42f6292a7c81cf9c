/*
 * Draws a white, padded icon that shows a closed lock while the shared locked state is true and an
 * open lock otherwise.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.icons.TablerIcons
import compose.icons.tablericons.Lock
import compose.icons.tablericons.LockOpen

internal class LockToggleIcon(
    private val locked: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading locked.value here ties this composition to the state, so flipping it elsewhere
        // redraws the icon; the content description stays the same in both states.
        Icon(
            imageVector = if (locked.value) TablerIcons.Lock else TablerIcons.LockOpen,
            contentDescription = "锁定",
            modifier = Modifier.padding(12.dp),
            tint = Color.White,
        )
    }
}
