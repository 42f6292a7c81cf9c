/*
 * Supplies the retry label as button content, fitting the RowScope lambda that Material buttons
 * take.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeSearchRetryButton {
    @Composable
    operator fun RowScope.invoke() {
        Text("重试")
    }
}
