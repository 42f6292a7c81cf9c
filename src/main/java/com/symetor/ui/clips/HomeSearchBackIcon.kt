/*
 * Renders a Tabler left-chevron icon, and the object's operator invoke lets callers write
 * HomeSearchBackIcon() like a composable.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import compose.icons.TablerIcons
import compose.icons.tablericons.ChevronLeft

internal object HomeSearchBackIcon {
    @Composable
    operator fun invoke() {
        Icon(TablerIcons.ChevronLeft, contentDescription = "返回")
    }
}
