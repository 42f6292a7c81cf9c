/*
 * Renders the hot-search list heading as padded text, and the LazyItemScope receiver means it can
 * only be called from inside a lazy list item.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object HomeSearchHotTitle {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The size and weight come from the theme's titleMedium style, while the fixed dark-grey
        // colour replaces the theme's text colour.
        Text(
            "热搜总榜",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF333333),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
