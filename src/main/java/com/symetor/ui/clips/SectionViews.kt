/*
 * Layout pieces for section screens: a top bar kept clear of the status bar and stacked over a
 * body, a bold full-width section title, and an icon with its caption. All text styling comes from
 * the shared typographic theme values.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.symetor.ui.theme.typographic

/** [topBar] drawn below the status bar, [body] filling the rest. */
@Composable
fun ImmersiveTopBarWithBodyView(topBar: @Composable () -> Unit, body: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // Only the top bar box takes the status bar padding, so the body starts right under the
        // bar and needs no inset of its own.
        Box(Modifier.fillMaxWidth().statusBarsPadding()) { topBar() }
        // weight(1f) gives the body all the height left after the top bar is measured.
        Box(Modifier.fillMaxWidth().weight(1f)) { body() }
    }
}

@Composable
fun GenericSectionRowTitle(title: String, paddingVertical: Dp = 0.dp) {
    Text(
        title,
        style = typographic.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(vertical = paddingVertical),
    )
}

@Composable
fun IconWithLabel(painter: Painter, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A Color.Unspecified tint keeps the painter's own colors. The label also serves as the
        // content description.
        Icon(painter, contentDescription = label, Modifier.size(24.dp), tint = Color.Unspecified)
        Text(label, style = typographic.labelSmall)
    }
}
