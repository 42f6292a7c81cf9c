/*
 * Gives the same retry label as HomeSearchRetryButton, as RowScope content for a text button slot.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeSearchRetryTextButton {
    @Composable
    operator fun RowScope.invoke() {
        Text("重试")
    }
}
