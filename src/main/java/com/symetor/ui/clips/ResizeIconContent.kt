package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.media3.ui.AspectRatioFrameLayout
import compose.icons.TablerIcons
import compose.icons.tablericons.AspectRatio
import compose.icons.tablericons.Resize

/**
 * 顶部悬停栏 - 资源比例切换按钮图标。
 */
internal class ResizeIconContent(
    private val resizeMode: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only RESIZE_MODE_FIT shows the aspect-ratio icon; any other value shows the resize icon.
        Icon(
            imageVector = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) TablerIcons.AspectRatio else TablerIcons.Resize,
            contentDescription = "Resize",
            tint = Color.White,
        )
    }
}
