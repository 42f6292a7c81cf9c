/*
 * Renders the quick-search list heading with the same padding and colour as the hot-search
 * heading, and it can only be called with a LazyItemScope receiver.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HomeSearchQuickTitle {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Unlike HomeSearchHotTitle, this sets the size and weight directly instead of using a
        // theme typography style.
        Text(
            "极速搜索",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
