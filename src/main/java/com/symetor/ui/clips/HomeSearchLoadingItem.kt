/*
 * Shows LoadingRow as a lazy list item, which the LazyItemScope receiver requires.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object HomeSearchLoadingItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        LoadingRow()
    }
}
